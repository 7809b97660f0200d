/*
 * Sends a getSchemaRequest through getSchema and reads the reply's registryXml value, which is
 * itself XML text, into result attributes. onParseResponse parses that inner document and, for
 * each RegistryTree/RegistryNode that has a Path, hands its RegistryEntries/Entry elements to
 * ParseEntries. ParseEntries turns each entry into a SortedStringMap and appends it to the list
 * that getCollectionsList keeps under that path. As a result, nodes that share a path add to a
 * single list.
 */
package com.brinotec.vgo.pm.operations;

import com.brinotec.UP.UserProvisioningSoap;
import com.brinotec.vgo.pm.cli.NamespaceContextImpl;
import com.brinotec.vgo.pm.exceptions.ProvisioningInstructionException;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetSchemaOperation extends SpmlOperation
{
    protected Element requestOperation(Document doc)
    {
        // The document must not already have a root element, because DOM throws a DOMException on
        // a second document element.
        return (Element)doc.appendChild(doc.createElement("getSchemaRequest"));
    }

    protected String invokeService(UserProvisioningSoap ups, String strRequest) 
                                   throws RemoteException
    {
        return ups.getSchema(strRequest);
    }
    
    /**
     * Takes the text of the first element with that tag anywhere beneath the node
     * (getElementsByTagName searches descendants in document order), or an empty string when there
     * is none, so the key is always present; the node must be an Element or the cast throws.
     */
    protected void AddInnerText(SortedStringMap map, Node node, String strKey)
    {
        if (map == null || node == null || strKey == null)
            throw new IllegalArgumentException("Parameters cannot be null");
        
        NodeList nodeList = ((Element)node).getElementsByTagName(strKey);
        assert nodeList != null;
        if (nodeList.getLength() > 0)
        {
            map.put(strKey, getTextContent(nodeList.item(0)));
        }
        else
        {
            map.put(strKey, "");
        }
    }

    /**
     * Returns the list already stored under the key, or creates and registers a new one; a stored
     * value that is not a CollectionsList is replaced by a new empty list.
     */
    protected CollectionsList getCollectionsList(String strKey)
    {
        assert strKey != null;
        
        CollectionsList list = null;
        CollectionsMap map = getResultAttributes();
        if (!map.containsKey(strKey))
        {
            list = new CollectionsList();
            addResultAttribute(strKey, list);
        }
        else
        {
         Object obj = map.get(strKey);
         if (obj instanceof CollectionsList)
         {
             list = (CollectionsList)obj;
         }
         else
         {
             assert false;
             list = new CollectionsList();
             addResultAttribute(strKey, list);
         }
        }
        return list;
    }
    
    protected void ParseEntries(String strKey, NodeList oEntries)
    {
        // An empty path or an empty entry list returns before getCollectionsList, so no empty list
        // is registered for it.
        if (strKey == null || strKey.length() == 0 || oEntries == null || oEntries.getLength() == 0)
            return;
                
        CollectionsList list = getCollectionsList(strKey);     
        for (int j = 0; j < oEntries.getLength(); j++)
        {
            Element oEntry = (Element)oEntries.item(j);
            SortedStringMap map = new SortedStringMap();
            AddInnerText(map, oEntry, "DisplayName");
            AddInnerText(map, oEntry, "DisplayDesc");
            AddInnerText(map, oEntry, "RegPath");
            AddInnerText(map, oEntry, "RegName");
            AddInnerText(map, oEntry, "RegType");
            AddInnerText(map, oEntry, "RegDefault");
            AddInnerText(map, oEntry, "Flags");
            NodeList nodeList = oEntry.getElementsByTagName("Enum");
            assert nodeList != null;
            // An entry has either an Enum or a DataType key: with Enum, its Item elements become
            // "value=text" lines, for example "0=Off\n1=On\n", and DataType is not read.
            if (nodeList.getLength() > 0)
            {
                StringBuffer sb = new StringBuffer();
                NodeList itemList = ((Element)nodeList.item(0)).getElementsByTagName("Item");
                for (int i = 0; i < itemList.getLength(); i++)
                {
                    Element oItem = (Element)itemList.item(i);
                    sb.append(oItem.getAttribute("value")).append("=").append(getTextContent(oItem)).append("\n");
                }           
                map.put("Enum", sb.toString());
            }
            else
            {
                AddInnerText(map, oEntry, "DataType");
            }
            
            list.add(map);
        }
    }

    protected void onParseResponse(Document doc)
    {
        try
        {        
            XPath xpath = getXPath();
            // When the reply has no registryXml value, nothing is added and no error is raised.
            Node oNode = selectSingleNode(xpath, "//attr[@name='registryXml']/value", doc);
            if (oNode != null)
            {
                Document innerDoc = buildDom(getTextContent(oNode));
                if (null == innerDoc)
                {
                    throw new ProvisioningInstructionException("Unable to parse registryXml.  Possible malformed XML.");
                }
                NamespaceContextImpl nsi = new NamespaceContextImpl();
                nsi.setNamespace("pm", "http://brinotec.com/PMRegistry");
                // The namespace context is installed on the same XPath object before it queries
                // the inner document.
                xpath.setNamespaceContext(nsi);
                NodeList innerNodes =  selectNodes(xpath, "//RegistryTree/RegistryNode", innerDoc);
                assert innerNodes != null;
                for (int i = 0; i < innerNodes.getLength(); i++)
                {
                    Node oPath = selectSingleNode(xpath, "Path", innerNodes.item(i));
                    // Registry nodes without a Path element are skipped.
                    if (oPath != null)
                    {
                        ParseEntries(getTextContent(oPath), selectNodes(xpath, "RegistryEntries/Entry", innerNodes.item(i)));
                    }
                }
            }
        }
        catch (XPathExpressionException ex) 
        {
            throw new ProvisioningInstructionException("XPath expression error evaluating web service response.");
        }
        catch (IOException ex) 
        {
            throw new ProvisioningInstructionException("Unable to parse registryXml.  IOException thrown parsing XML.");
        }
    }
  
}
