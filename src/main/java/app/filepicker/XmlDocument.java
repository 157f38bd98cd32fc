/*
 * Wraps a single DOM Document for building, querying, editing and serializing XML. parse throws on
 * failure, while parseString, create and createWithText return null instead. resetRoot replaces
 * all content with a new root, and the add, find and remove methods work by tag name. write and
 * toString serialize through a default Transformer. Elements passed in must belong to this
 * document, because new nodes are created by it.
 */
package app.filepicker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Wraps a DOM document whose top-level element, not a comment before it, is the root element.
 */
public class XmlDocument {
    private final Document doc;

    private XmlDocument(Document doc) {
        this.doc = doc;
    }

    /**
     * @noinspection SameParameterValue
     */
    public static XmlDocument parse(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {
        // A default factory is not namespace-aware, so tags are matched by their literal names.
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = builder.parse(inputStream);
        return new XmlDocument(doc);
    }

    /**
     * Malformed XML or any other error yields null, so callers must check the result.
     */
    public static XmlDocument parseString(String xmlString) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(xmlString)));

            return new XmlDocument(doc);
        } catch (Exception e) {
            return null;
        }
    }

    public static XmlDocument create(String rootElementName) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.newDocument();

            XmlDocument xmlDoc = new XmlDocument(doc);
            xmlDoc.resetRoot(rootElementName);

            return xmlDoc;
        } catch (Exception e) {
            return null;
        }
    }

    public static XmlDocument createWithText(String rootElementName, Object data) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.newDocument();

            XmlDocument xmlDoc = new XmlDocument(doc);
            Element root = xmlDoc.resetRoot(rootElementName);
            // String.valueOf turns null data into the text "null".
            root.setTextContent(String.valueOf(data));

            return xmlDoc;
        } catch (Exception e) {
            return null;
        }
    }

    public Element resetRoot(String rootElementName) {
        // A Document allows only one element child, so all existing nodes, including comments, are
        // removed before the new root is appended.
        if (doc.hasChildNodes())
            clear();

        Element rootElement = doc.createElement(rootElementName);
        doc.appendChild(rootElement);

        return rootElement;
    }

    /**
     * The parent must come from this document, or appendChild throws.
     */
    public Element addChild(Element parent, String newChildName) {
        Element e = doc.createElement(newChildName);
        parent.appendChild(e);

        return e;
    }

    public void addTextChild(Element parent, String name, Object data) {
        Element e = doc.createElement(name);
        e.setTextContent(String.valueOf(data));
        parent.appendChild(e);
    }

    public Element findElement(String name) {
        // Searches the whole document in document order, so it returns the first match at any
        // depth.
        NodeList elements = doc.getElementsByTagName(name);
        if (elements == null || elements.getLength() == 0)
            return null;

        return (Element) elements.item(0);
    }

    /**
     * Looks only at direct children, unlike findElement, and returns the first match.
     */
    public Element findChild(Element parent, String tagName) {
        NodeList childNodes = parent.getChildNodes();
        for (int i=0; i<childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if (node instanceof Element && ((Element) node).getTagName().equals(tagName))
                return (Element)node;
        }

        return null;
    }

    public String getTextByTag(String tagName) {
        NodeList elements = doc.getElementsByTagName(tagName);
        if (elements == null || elements.getLength() == 0)
            return null;

        // getTextContent joins the text of all descendants, so <a>x<b>y</b></a> gives "xy".
        return elements.item(0).getTextContent();
    }
    public String getChildText(Element parent, String tagName) {
        NodeList childNodes = parent.getChildNodes();
        for (int i=0; i<childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if (node instanceof Element && ((Element) node).getTagName().equals(tagName))
                return node.getTextContent();
        }

        return null;
    }

    public Element getRoot() {
        // Null for an empty document. A document holding only a comment also gives null from
        // getDocumentElement.
        if (doc.hasChildNodes())
            return doc.getDocumentElement();
        else
            return null;
    }

    public void clear() {
        NodeList childNodes = doc.getChildNodes();
        // The node list is live, so remove from the end to not skip nodes
        for (int i=childNodes.getLength() - 1; i>=0; i--) {
            doc.removeChild(childNodes.item(i));
        }
    }

    public void removeByTag(String tagName) {
        NodeList elements = doc.getElementsByTagName(tagName);
        if (elements != null) {
            // Walks backward because each removal shrinks the live list; with two matches, index 1
            // is removed first, then index 0.
            for (int i = elements.getLength() - 1; i >= 0; i--) {
                Node parent = elements.item(i).getParentNode();
                if (parent != null)
                    parent.removeChild(elements.item(i));
            }
        }
    }
    public void removeChildrenByTag(Element parent, String tagName) {
        // Matches descendants of parent at any depth, but never parent itself.
        NodeList elements = parent.getElementsByTagName(tagName);
        if (elements != null) {
            for (int i = elements.getLength() - 1; i >= 0; i--) {
                elements.item(i).getParentNode().removeChild(elements.item(i));
            }
        }
    }

    public void setText(Element e, Object data) {
        // Replaces all of the element's children with a single text node.
        e.setTextContent(String.valueOf(data));
    }

    public void write(OutputStream outputStream) throws TransformerException {
        // The default Transformer copies the tree as it is, without indentation.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.transform(new DOMSource(doc), new StreamResult(outputStream));
    }

    @Override
    public String toString() {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();

            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));

            return writer.toString();
        } catch (Exception e) {
            // Failure prints the trace and returns an empty string instead of throwing.
            e.printStackTrace();
            return "";
        }
    }
}
