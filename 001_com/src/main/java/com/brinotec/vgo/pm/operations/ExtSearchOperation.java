/*
 * Turns command-line options into an extendedSearchRequest XML document for one of three catalogs
 * (Applications, Users or EventLog), sends it through extSearch, and converts each resultEntry of
 * the reply into entries of the result attributes. The catalog option drives three parallel
 * branches: createRequest picks which filters and options to write, parseResponse picks how to
 * read the reply, and OnValidateOptions picks which parameter keys are allowed. All catalog
 * comparisons ignore case. Both createRequest and parseResponse treat any catalog that is not
 * Applications or Users as EventLog, and only OnValidateOptions rejects other values. The one
 * piece of instance state is a date formatter that is created on first use.
 */
package com.brinotec.vgo.pm.operations;

import com.brinotec.UP.UserProvisioningSoap;
import com.brinotec.vgo.pm.cli.Operation;
import com.brinotec.vgo.pm.cli.ProvisioningConnection;
import com.brinotec.vgo.pm.exceptions.InvalidParameterException;
import com.brinotec.vgo.pm.exceptions.WELRORIOException;
import com.brinotec.vgo.pm.exceptions.ParameterSyntaxException;
import com.brinotec.vgo.pm.exceptions.ProvisioningInstructionException;

import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExtSearchOperation extends Operation
{
    /**
     * Each option name is used in three ways: as a parameter key, as the criteria attribute of a
     * filter and as the name attribute of an option element, so renaming one changes the request
     * XML.
     */
    public static final String OPTION_CATALOG ="catalog";
    public static final String OPTION_USERID ="userId";
    public static final String OPTION_APPLICATION ="applicationName";
    public static final String OPTION_EVENTTYPE ="eventType";
    public static final String OPTION_LOGON ="logon";
    public static final String OPTION_STARTDATE ="startDate";
    public static final String OPTION_ENDDATE ="endDate";
    public static final String OPTION_SHOWLOGONS ="returnLogons";
    public static final String OPTION_SHOWPENDING ="returnInstructions";
    public static final String OPTION_UIDMATCH ="uidMatch";

    /**
     * User input is matched against these names while ignoring case, and the canonical spelling
     * given here is what goes into the catalog element.
     */
    public static final String CATALOG_APPS = "Applications";
    public static final String CATALOG_EVENTLOG = "EventLog";
    public static final String CATALOG_USERS = "Users";
    /**
     * These two values are written into the filter operator attribute and are also the only
     * accepted values of uidMatch.
     */
    public static final String MATCH_EQUAL = "equal";
    public static final String MATCH_SUBSTRING = "substring";

    /**
     * Bit flags that catalogEventLog ORs together; the filter carries the combined value as a
     * decimal number.
     */
    public interface EventType
    {   
        public static final int Unknown = 0;
        public static final int AddLogon = 0x01;
        public static final int ModifyLogon = 0x02;
        public static final int DeleteLogon = 0x04;
        public static final int DeleteUser = 0x08;
        public static final int CancelRequest = 0x10;
        public static final int StatusRequest = 0x20;
    }

    public ExtSearchOperation() throws Exception  
    {
        // All ten option names are registered, and catalog is the only one passed true.
        AddParameterInfo(OPTION_CATALOG, true);
        AddParameterInfo(OPTION_USERID, false);
        AddParameterInfo(OPTION_APPLICATION, false);
        AddParameterInfo(OPTION_EVENTTYPE, false);
        AddParameterInfo(OPTION_LOGON, false);
        AddParameterInfo(OPTION_STARTDATE, false);
        AddParameterInfo(OPTION_ENDDATE, false);
        AddParameterInfo(OPTION_SHOWLOGONS, false);
        AddParameterInfo(OPTION_SHOWPENDING, false);
        AddParameterInfo(OPTION_UIDMATCH, false);
    }

    /**
     * Appends one filter element under root, with the value as its text and fExact choosing the
     * operator "equal" or "substring"; fExact is unboxed, so a null would throw
     * NullPointerException.
     */
    protected void addFilter(Element root, String criteria, String value, Boolean fExact)
    {
        assert root != null && criteria != null && value != null;
        Document doc = root.getOwnerDocument();
        Element filter = (Element)root.appendChild(doc.createElement("filter"));
        filter.setAttribute("criteria", criteria);
        filter.setAttribute("operator", fExact.booleanValue() ? MATCH_EQUAL : MATCH_SUBSTRING);
        setTextContent(filter, value);
    }

    /**
     * Writes an option element only when the parameter parses as true through Boolean.valueOf,
     * which accepts "true" in any case; an absent value, "false" or text such as "yes" writes
     * nothing.
     */
    protected void addOption(Element root, String strOption)
    {
        assert root != null && strOption != null;
        Document doc = root.getOwnerDocument();
        String strBool = get(strOption);
        if (strBool != null && Boolean.valueOf(strBool).booleanValue())
        {
            Element option = (Element)root.appendChild(doc.createElement("option"));
            option.setAttribute("name", strOption);
            setTextContent(option, "true");
        }
    }
    
    protected final static String DATE_PARSE_FORMAT = "MM/dd/yyyy";
    /**
     * Built lazily by parseDateString and reused for every later parse on this instance.
     */
    private DateFormat m_dfp = null;
    
    /**
     * Parses with the MM/dd/yyyy pattern, which SimpleDateFormat reads in the default time zone,
     * so a plain date becomes midnight local time.
     */
    protected Date parseDateString(String strDate) throws ParseException
    {
        assert strDate != null;
        if (m_dfp == null)
        {
            m_dfp = new SimpleDateFormat(DATE_PARSE_FORMAT);
        }
        return m_dfp.parse(strDate);
    }
    
    /**
     * When the option is absent no filter is added; when it is present but unparseable the
     * ParseException becomes a ParameterSyntaxException naming the option; fCountToEnd stretches
     * the date to cover the whole day.
     */
    protected void addDateTime(Element root, String strOption, Boolean fCountToEnd)
    {
        assert root != null && strOption != null;
        String strDate = get(strOption);
        if (strDate != null)
        {
            try
            {
                Date dt = parseDateString(strDate);   
                if (fCountToEnd.booleanValue())
                {
                    // move to the last millisecond of the given day
                    Calendar c = Calendar.getInstance();
                    c.setTime(dt);
                    // Adding one day and then subtracting one millisecond turns day D at
                    // 00:00:00.000 into D at 23:59:59.999, and it also handles month and year ends
                    // because Calendar rolls the fields over.
                    c.add(Calendar.DATE, 1);
                    c.add(Calendar.MILLISECOND, -1);
                    dt = c.getTime();
                }
                // Date filters always use the equal operator, and their criteria is the option
                // name, startDate or endDate, so the two bounds can be told apart.
                addFilter(root, strOption, formatUtcDate(dt), Boolean.valueOf(true));
            }
            catch (ParseException ex)
            {
                String s_message = strOption + " should be in mm/dd/yyyy format.\n" + ex.getClass().getName() + " : " + ex.getMessage();
                throw new ParameterSyntaxException(s_message);
            }
        }
    }
     
    /**
     * The Applications catalog filters only by an exact user id, and with no userId the filters
     * element stays empty.
     */
    private void catalogApp(Element root)
    {
        assert root != null;
        String strUserId = get(OPTION_USERID);
        if (strUserId != null)
        {
            addFilter(root, OPTION_USERID, strUserId, Boolean.valueOf(true));
        }
    }

    /**
     * The Users catalog adds a userId filter whose operator comes from uidMatch (equal when
     * uidMatch is absent) plus one exact logon filter for each name that getValues returns.
     */
    private void catalogUser(Element root)
    {
        assert root != null;
        String strUserId = get(OPTION_USERID);
        if (strUserId != null)
        {
            Boolean fExact = null;        
            String strMatch = get(OPTION_UIDMATCH);
            if (strMatch != null)
            {
                if (strMatch.equalsIgnoreCase(MATCH_EQUAL))
                {
                    fExact = Boolean.valueOf(true);
                }
                else if (strMatch.equalsIgnoreCase(MATCH_SUBSTRING))
                {
                    fExact = Boolean.valueOf(false);
                }
                else
                {
                    // Any uidMatch other than equal or substring, ignoring case, stops request
                    // building here.
                    throw new ParameterSyntaxException(OPTION_UIDMATCH + " does not have a valid value.");
                }
            }
            else
            {
                fExact = Boolean.valueOf(true);
            }
            addFilter(root, OPTION_USERID, strUserId, fExact);
        }
                                        
        String strLogons = get(OPTION_LOGON);
        if (strLogons != null)
        {
            String[] rgName = getValues(strLogons);
            for (int i = 0; i < rgName.length; i++)
            {
                // Each name is trimmed before use, and each one gets its own filter element.
                addFilter(root, OPTION_LOGON, rgName[i].trim(), Boolean.valueOf(true));
            }
        }
    }
    
    /**
     * The EventLog catalog filters from the start of startDate through the last millisecond of
     * endDate, and optionally by event kinds.
     */
    private void catalogEventLog(Element root)
    {
        assert root != null;
        addDateTime(root, OPTION_STARTDATE, Boolean.valueOf(false));
        addDateTime(root, OPTION_ENDDATE, Boolean.valueOf(true));
        
        String strType = get(OPTION_EVENTTYPE);
        if (strType != null)
        {
            int evt = EventType.Unknown;
            // Each letter ORs in one flag, ignoring case, and repeated letters change nothing; for
            // example "am" gives 0x01|0x02 = 3, while unrecognised characters add no bits, so "x"
            // gives 0.
            for (int i = 0; i < strType.length(); i++)
            {
                switch (Character.toLowerCase(strType.charAt(i)))
                {
                case 'a':
                    evt |= EventType.AddLogon;
                    break;
                case 'm':
                    evt |= EventType.ModifyLogon;
                    break;
                case 'd':
                    evt |= EventType.DeleteLogon;
                    break;
                case 'u':
                    evt |= EventType.DeleteUser;
                    break;
                case 'c':
                    evt |= EventType.CancelRequest;
                    break;
                case 's':
                    evt |= EventType.StatusRequest;
                    break;
                default:
                    evt |= EventType.Unknown;
                    break;
                }
            }
            // One filter carries the whole mask as a decimal string, and it is written whenever
            // eventType is present, even when the mask is 0.
            addFilter(root, OPTION_EVENTTYPE, String.valueOf(evt), Boolean.valueOf(true));
        }
    }
    
    
    protected Document createRequest(ProvisioningConnection conn, Document doc)
    {    
        // The document must not already have a root element, because DOM throws a DOMException on
        // a second document element.
        Element root = (Element)doc.appendChild(doc.createElement("extendedSearchRequest"));
        
        // catalog is assumed non-null here, since equalsIgnoreCase is called on it directly.
        String strCatalog = get(OPTION_CATALOG);    
        // The catalog element is appended before filters, which fixes their order in the request.
        Element catalogRoot = (Element)root.appendChild(doc.createElement("catalog"));  
        Element filterRoot = (Element)root.appendChild(doc.createElement("filters"));  
        if (strCatalog.equalsIgnoreCase(CATALOG_APPS))
        {
            setTextContent(catalogRoot, CATALOG_APPS);
            catalogApp(filterRoot);
        }
        else if (strCatalog.equalsIgnoreCase(CATALOG_USERS))
        {
            setTextContent(catalogRoot, CATALOG_USERS);
            catalogUser(filterRoot);
            
            // Only the Users catalog gets an options element, and it stays empty when neither
            // returnLogons nor returnInstructions is true.
            Element option = (Element)root.appendChild(doc.createElement("options"));
            addOption(option, OPTION_SHOWLOGONS); 
            addOption(option, OPTION_SHOWPENDING);
        }
        else
        {
            // This assertion runs only with assertions enabled; otherwise any unmatched catalog
            // silently builds an EventLog request.
            assert strCatalog.equalsIgnoreCase(CATALOG_EVENTLOG);
            setTextContent(catalogRoot, CATALOG_EVENTLOG);
            catalogEventLog(filterRoot);
        }
        
        return doc;
    }
    
    protected String invokeService(UserProvisioningSoap ups, String strRequest) 
                                   throws RemoteException
    {
        // The serialized request goes to the extSearch web method, and a RemoteException passes to
        // the caller unchanged.
        return ups.extSearch(strRequest);
    }
    
    /**
     * resultEntry is matched anywhere in the reply, while the id attribute is looked up among the
     * descendants of each entry.
     */
    private static final String XPATH_RESULT_ENTRY = "//resultEntry";
    private static final String XPATH_ATTR_ID = "descendant::attribute[@name='id']";

    /**
     * Stores the text of the first match, or the literal "false" when nothing matches, so a later
     * Boolean.valueOf reads a missing attribute as false.
     */
    protected void checkForAttribute(XPath xpath, String expression, Node root, StringMap map, String name) 
                                   throws XPathExpressionException
    {
        assert map != null && xpath != null && expression != null && name != null;
        Node oItem = selectSingleNode(xpath, expression, root);
        map.put(name, oItem != null ? getTextContent(oItem) : "false");
    }
        
    /**
     * Maps a numeric passKeyType to a name: 1 Passcode, 2 Tokencode, 3 NextPasscode, 4
     * NextTokencode. A missing node, non-numeric text (which leaves the value at 0) or any other
     * number gives "Password"; for example "abc" gives Password.
     */
    protected void checkForPassKeyType(XPath xpath, String expression, Node root, StringMap map, String name) 
                                   throws XPathExpressionException
    {
        assert map != null && xpath != null && expression != null && name != null;
        final String strDefault = "Password";
        
        String strValue = strDefault;    
        Node oItem = selectSingleNode(xpath, expression, root);
        if (oItem != null)
        {
            int iPassKeyType = 0;
            try
            {
                iPassKeyType = Integer.parseInt(getTextContent(oItem));
            }
            catch (NumberFormatException ex)
            {
            }
            switch (iPassKeyType)
            {
            case 1:
                strValue = "Passcode";
                break;
            case 2:
                strValue = "Tokencode";
                break;
            case 3:
                strValue = "NextPasscode";
                break;
            case 4:
                strValue = "NextTokencode";
                break;
            default:
                break;
            }
        }
        map.put(name, strValue);
    }
  
    /**
     * Keys of the per-application attribute map; SecurID applications report their user-id and
     * fourth-field flags under the SecurID-specific keys instead of HasUserId and HasFourthField.
     */
    private static final String HAS_USERID = "HasUserId";
    private static final String HAS_PASSWORD = "HasPassword";
    private static final String HAS_THIRD_FIELD = "HasThirdField";
    private static final String HAS_FOURTH_FIELD = "HasFourthField";
    private static final String IS_SECURID = "IsSecurID";
    private static final String SECURID_UID = "SecurID-UserId";
    private static final String SECURID_OTHER = "SecurID-Other[4th]";
    private static final String PASSKEY_TYPE = "PassKeyType";
    private static final String XPATH_HAS_USERID = "descendant::attribute[@name='hasUserId']";
    private static final String XPATH_HAS_PASSWORD = "descendant::attribute[@name='hasPassword']";
    private static final String XPATH_HAS_FOURTHFIELD = "descendant::attribute[@name='hasFourthField']";
    private static final String XPATH_HAS_THIRDFIELD = "descendant::attribute[@name='hasThirdField']";
    private static final String XPATH_IS_SECURID = "descendant::attribute[@name='isSecurID']";
    private static final String XPATH_PASSKEY_TYPE = "descendant::attribute[@name='passKeyType']";
    
    /**
     * For each resultEntry that has an id attribute, builds a map of capability flags and stores
     * it in the result attributes under the id text; entries with no id are skipped. It marks
     * success and returns an empty string even when there are no entries.
     */
    private String processApp(Document doc) throws XPathExpressionException 
    {
        assert doc != null;
        final String strEmpty = "";    
        XPath xpath = getXPath();
        NodeList nodeList = selectNodes(xpath, XPATH_RESULT_ENTRY, doc);
        assert nodeList != null;
    
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            Node oNode = nodeList.item(i);
            Node oApp = selectSingleNode(xpath, XPATH_ATTR_ID, oNode);
            if (oApp != null)
            {
                CollectionsMap cmap = getResultAttributes();
                StringMap attr = new StringMap();
                checkForAttribute(xpath, XPATH_IS_SECURID, oNode, attr, IS_SECURID);
                // Boolean.valueOf is true only for "true" in any case, so a value such as "1" is
                // handled as a non-SecurID application.
                if (Boolean.valueOf((String)attr.get(IS_SECURID)).booleanValue())
                {
                    checkForAttribute(xpath, XPATH_HAS_USERID, oNode, attr, SECURID_UID);
                    checkForAttribute(xpath, XPATH_HAS_PASSWORD, oNode, attr, HAS_PASSWORD);
                    checkForAttribute(xpath, XPATH_HAS_FOURTHFIELD, oNode, attr, SECURID_OTHER);
                    // PassKeyType is read only when hasPassword is true, so for other SecurID
                    // applications that key is absent from the map.
                    if (Boolean.valueOf((String)attr.get(HAS_PASSWORD)).booleanValue())
                    {
                        checkForPassKeyType(xpath, XPATH_PASSKEY_TYPE, oNode, attr, PASSKEY_TYPE);
                    }
                }
                else
                {
                    // Non-SecurID applications get the four generic has-flags and never a
                    // PassKeyType.
                    checkForAttribute(xpath, XPATH_HAS_USERID, oNode, attr, HAS_USERID);
                    checkForAttribute(xpath, XPATH_HAS_PASSWORD, oNode, attr, HAS_PASSWORD);
                    checkForAttribute(xpath, XPATH_HAS_THIRDFIELD, oNode, attr, HAS_THIRD_FIELD);
                    checkForAttribute(xpath, XPATH_HAS_FOURTHFIELD, oNode, attr, HAS_FOURTH_FIELD);
                }
                cmap.put(getTextContent(oApp), attr);
            }
        }    
        setSuccess(true);
        return strEmpty;
    }
    
    private static final String XPATH_USER_ID = "descendant::attributes/attribute[@name='id']";
    private static final String XPATH_USER_APPS = "descendant::subEntries[@type='application']";
    private static final String XPATH_USER_INSTRUCTIONS = "descendant::subEntries[@type='instruction']";
    private static final String XPATH_SUBENTRY = "descendant::subEntry";
    private static final String XPATH_ATTR_NAME = "descendant::attribute[@name='name']";
    private static final String XPATH_ATTR_LASTUSED_DATE = "descendant::attribute[@name='lastUsedDate']";
    private static final String XPATH_ATTR_MODIFIED_DATE = "descendant::attribute[@name='modifiedDate']";
    
    /**
     * Copies the attribute elements that sit directly under the node's attributes child (a
     * relative path, not a descendant search) into the map, using each one's name attribute as the
     * key and its text as the value.
     */
    private void addAttributesList(XPath xpath, Node root, StringMap map) 
                                   throws XPathExpressionException
    {
        assert xpath != null && root != null && map != null;
        NodeList oAttrs = selectNodes(xpath, "attributes/attribute", root);
        assert oAttrs != null;
        for (int i = 0; i < oAttrs.getLength(); i++)
        {
            Element attr = (Element)oAttrs.item(i);   
            String strName = attr.getAttribute("name");
            map.put(strName != null ? strName : "[attr]", getTextContent(attr)); 
        }
    }

    private void addUserAttributes(XPath xpath, String expression, Node root, ArrayList list) 
                                   throws XPathExpressionException
    {
        assert xpath != null && expression != null && root != null && list != null;
        // Builds, for example, "descendant::subEntries[@type='application']/descendant::subEntry",
        // so it reaches nested subEntry elements under the matching subEntries group.
        String strPath = expression + "/" + XPATH_SUBENTRY;
        NodeList oApps = selectNodes(xpath, strPath, root);
        assert oApps != null;
        for (int i = 0; i < oApps.getLength(); i++)
        {
            StringMap map = new StringMap();
            addAttributesList(xpath, oApps.item(i), map);
            list.add(map);
        }
    }

    /**
     * Stores each user's sub-entries as one list keyed by the user id text; entries with no
     * attributes/attribute id are skipped.
     */
    private String processUser(Document doc) throws XPathExpressionException 
    {
        assert doc != null;
        final String strEmpty = "";
        XPath xpath = getXPath();
        NodeList nodeList = selectNodes(xpath, XPATH_RESULT_ENTRY, doc);
        assert nodeList != null;
    
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            Node oNode = nodeList.item(i);
            Node oUser = selectSingleNode(xpath, XPATH_USER_ID, oNode);
            if (oUser != null)
            {
                CollectionsMap cmap = getResultAttributes();
                ArrayList list = new ArrayList();
                // Application maps come first and instruction maps follow in the same list, with
                // no field marking which group a map came from.
                addUserAttributes(xpath, XPATH_USER_APPS, oNode, list);
                addUserAttributes(xpath, XPATH_USER_INSTRUCTIONS, oNode, list);
                cmap.put(getTextContent(oUser), list); 
            }
        }    
        setSuccess(true);
        return strEmpty;
    }
    
    /**
     * The EventLog catalog has no natural key, so each entry is stored under a label built from
     * its 1-based position.
     */
    private String processEventLog(Document doc) throws XPathExpressionException 
    {    
        assert doc != null;
        final String strEmpty = "";
        XPath xpath = getXPath();
        NodeList nodeList = selectNodes(xpath, XPATH_RESULT_ENTRY, doc);
        assert nodeList != null;
    
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            CollectionsMap cmap = getResultAttributes();
            StringMap attrMap = new StringMap();
            addAttributesList(xpath, nodeList.item(i), attrMap);
            // The pattern pads to at least four digits with no grouping, so i = 0 gives "Entry
            // 0001" and i = 9999 gives "Entry 10000".
            cmap.put(MessageFormat.format("Entry {0,number,0000}", new Object[]{new Long(i + 1)}), attrMap);
        }    
        setSuccess(true);    
        return strEmpty;
    }
    
    /**
     * A non-empty error message in the reply throws before any parsing; otherwise the reply is
     * read according to the catalog, and XPath errors are rewrapped together with the original
     * exception's class and message.
     */
    protected String parseResponse(Document doc) throws WELRORIOException
    {
        String strError = getErrorMessage(doc);
        if (strError != null && strError.length() > 0)
        {
            throw new ProvisioningInstructionException(strError);
        }
                   
        try
        { 
            String strCatalog = get(OPTION_CATALOG);    
            if (strCatalog.equalsIgnoreCase(CATALOG_APPS))
            {
                return processApp(doc);    
            }
            
            if (strCatalog.equalsIgnoreCase(CATALOG_USERS))
            {
                return processUser(doc); 
            }
            
            assert strCatalog.equalsIgnoreCase(CATALOG_EVENTLOG);
            return processEventLog(doc);
        } 
        catch (XPathExpressionException ex) 
        {
            String s_message ="XPath expression error evaluating web service response.\n" + ex.getClass().getName() + " : " + ex.getMessage();
            throw new ProvisioningInstructionException(s_message);
        }
    }

    /**
     * Rejects any supplied key, ignoring case, that the chosen catalog does not allow, throwing
     * InvalidParameterException with the first offending key in keySet iteration order.
     */
    protected void OnValidateOptions(StringMap htParams)
    {
        String strCatalog = get(OPTION_CATALOG);
        Iterator keys = htParams.keySet().iterator();
        if (strCatalog.equalsIgnoreCase(CATALOG_APPS))
        {
            while (keys.hasNext())
            {
                String strKey = (String)keys.next();
                // Applications accepts only catalog and userId.
                if (!strKey.equalsIgnoreCase(OPTION_CATALOG) && !strKey.equalsIgnoreCase(OPTION_USERID))
                {
                    throw new InvalidParameterException(strKey);
                }   
            }
        }
        else  if (strCatalog.equalsIgnoreCase(CATALOG_USERS))
        {
            while (keys.hasNext())
            {
                String strKey = (String)keys.next();
                // Users accepts the user and logon filters and the two return flags, but not dates
                // or eventType.
                if (!strKey.equalsIgnoreCase(OPTION_CATALOG) 
                 && !strKey.equalsIgnoreCase(OPTION_USERID)
                 && !strKey.equalsIgnoreCase(OPTION_LOGON)
                 && !strKey.equalsIgnoreCase(OPTION_SHOWLOGONS)
                 && !strKey.equalsIgnoreCase(OPTION_SHOWPENDING)
                 && !strKey.equalsIgnoreCase(OPTION_UIDMATCH))
                {
                    throw new InvalidParameterException(strKey);
                }   
            }
        }
        else  
        {
            // The catalog is validated only on this branch, before any key is checked, so an
            // unknown catalog is reported ahead of any bad key.
            if (!strCatalog.equalsIgnoreCase(CATALOG_EVENTLOG))
                throw new ProvisioningInstructionException("Not a valid catalog.");
            
            while (keys.hasNext())
            {
                String strKey = (String)keys.next();
                // EventLog accepts only the date range and eventType besides catalog.
                if (!strKey.equalsIgnoreCase(OPTION_CATALOG) 
                 && !strKey.equalsIgnoreCase(OPTION_STARTDATE)
                 && !strKey.equalsIgnoreCase(OPTION_ENDDATE)
                 && !strKey.equalsIgnoreCase(OPTION_EVENTTYPE))
                {
                    throw new InvalidParameterException(strKey);
                }
            }
        }
    }

}
