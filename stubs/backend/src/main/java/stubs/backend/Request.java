// Stand-in for the operator's back-end services: one request envelope as the app sends it.
package stubs.backend;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * {@code <Request><Header>…</Header><Data><RequestType>X</RequestType><Parameter Name="…">…}.
 * values holds the plain Parameters by Name and the leaf elements of the SOAP_REQUEST body by
 * element name (the first one wins when a name repeats).
 */
final class Request {
    final String type;
    final Map<String, String> values = new LinkedHashMap<>();
    /** The SOAP_REQUEST text of the request parsed last on this thread, for handlers that walk repeated elements. */
    static final ThreadLocal<String> SOAP = new ThreadLocal<>();

    private Request(String type) {
        this.type = type;
    }

    static Request parse(String xml) throws Exception {
        Document doc = parseXml(xml);
        Request request = new Request(doc.getElementsByTagName("RequestType").item(0).getTextContent().trim());
        NodeList parameters = doc.getElementsByTagName("Parameter");
        for (int i = 0; i < parameters.getLength(); i++) {
            Element parameter = (Element) parameters.item(i);
            String name = parameter.getAttribute("Name");
            String text = parameter.getTextContent();
            if (name.equals("SOAP_REQUEST")) {
                SOAP.set(text);
                if (!text.isBlank()) {
                    request.collectLeaves(parseXml(text.trim()).getDocumentElement());
                }
            } else {
                request.values.putIfAbsent(name, text);
            }
        }
        return request;
    }

    private void collectLeaves(Element element) {
        boolean leaf = true;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                leaf = false;
                collectLeaves((Element) child);
            }
        }
        if (leaf) {
            String name = element.getLocalName() != null ? element.getLocalName() : element.getTagName();
            values.putIfAbsent(name, element.getTextContent());
            // A list's entries (<item>) are kept all, one a line, under the list's name plus "[]".
            if (name.equals("item") && element.getParentNode() instanceof Element) {
                Element list = (Element) element.getParentNode();
                String listName = list.getLocalName() != null ? list.getLocalName() : list.getTagName();
                values.merge(listName + "[]", element.getTextContent(), (a, b) -> a + "\n" + b);
            }
        }
    }

    private static Document parseXml(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
}
