/*
 * Turns the configuration file into config state and back. loadFile parses the whole file into a
 * DOM, checks the root name, then hands each "connections" child to parseConnections and each
 * "connection-frame" child to parseConnectionFrame. Element names are compared in lower case, and
 * non-element nodes or unknown names are skipped. saveFile builds a fresh DOM from
 * UiFactory.config and passes it to writeDocument, which replaces the target file.
 */
package com.ElnoNo.NetCAM;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Reads and writes the connection list and the connection frame bounds as XML under a
 * "videomon-client" root; all state goes to and from UiFactory.config.
 */
public final class XmlConnectionStore {
	/**
	 * Returns the value of the first direct text child only; an element with no children, such as
	 * an empty host element, or with only element children gives null, and its caller then skips
	 * it.
	 */
	private static String getText(Node node) {
		if (node == null || !node.hasChildNodes()) {
			return null;
		}

		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE) {
				return child.getNodeValue();
			}
		}

		return null;
	}

	/**
	 * Each connection element gets its own CameraConfig and CameraSource; a repeated key
	 * overwrites the earlier value, and a second parameters element replaces the first one's
	 * options entirely.
	 */
	private static void parseConnections(Node connectionsNode) {
		NodeList items = connectionsNode.getChildNodes();

		for (int i = 0; i < items.getLength(); i++) {
			Node connectionNode = items.item(i);

			if (connectionNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			if (connectionNode.getNodeName().toLowerCase().compareTo("connection") != 0) {
				continue;
			}

			// Fields with no matching element keep whatever the CameraConfig constructor sets.
			CameraConfig connection = new CameraConfig();
			CameraSource defaultOptions = null;
			NodeList parts = connectionNode.getChildNodes();

			for (int j = 0; j < parts.getLength(); j++) {
				Node childNode = parts.item(j);

				if (childNode.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				String key = childNode.getNodeName();
				String value = getText(childNode);

				// Checked before the null value test below, because a parameters element holding
				// only child elements has no text and would otherwise be skipped.
				if (key.toLowerCase().compareTo("parameters") == 0) {
					defaultOptions = new CameraSource();
					NodeList settings = childNode.getChildNodes();

					for (int k = 0; k < settings.getLength(); k++) {
						Node settingNode = settings.item(k);

						if (settingNode.getNodeType() != Node.ELEMENT_NODE) {
							continue;
						}

						String name = settingNode.getNodeName();
						String settingValue = getText(settingNode);

						// Empty setting elements leave that option as the new CameraSource set it.
						if (settingValue == null) {
							continue;
						}

						if (name.toLowerCase().compareTo("x") == 0) {
							defaultOptions.x = UiFactory.parseIntParam(settingValue, 0);
						}
						else if (name.toLowerCase().compareTo("y") == 0) {
							defaultOptions.y = UiFactory.parseIntParam(settingValue, 0);
						}
						else if (name.toLowerCase().compareTo("width") == 0) {
							defaultOptions.width = UiFactory.parseIntParam(settingValue, 320);
						}
						else if (name.toLowerCase().compareTo("height") == 0) {
							defaultOptions.height = UiFactory.parseIntParam(settingValue, 240);
						}
						else if (name.toLowerCase().compareTo("state") == 0) {
							defaultOptions.state = UiFactory.parseState(settingValue);
						}
						else if (name.toLowerCase().compareTo("transfersize") == 0) {
							defaultOptions.transferSize = UiFactory.parseIntParam(settingValue, 0);
						}
						else if (name.toLowerCase().compareTo("realtimedelayms") == 0) {
							defaultOptions.realTimeDelayMs = UiFactory.parseIntParam(settingValue, 0);
						}
						else if (name.toLowerCase().compareTo("sequentialdelayms") == 0) {
							defaultOptions.sequentialDelayMs = UiFactory.parseIntParam(settingValue, 2000);
						}
						else if (name.toLowerCase().compareTo("controlbar") == 0) {
							defaultOptions.controlBar = UiFactory.parseBoolParam(settingValue, true);
						}
						else if (name.toLowerCase().compareTo("statusbar") == 0) {
							defaultOptions.statusBar = UiFactory.parseBoolParam(settingValue, true);
						}
						else if (name.toLowerCase().compareTo("sequentialbar") == 0) {
							defaultOptions.sequentialBar = UiFactory.parseBoolParam(settingValue, true);
						}
						else if (name.toLowerCase().compareTo("namebar") == 0) {
							defaultOptions.nameBar = UiFactory.parseBoolParam(settingValue, true);
						}
					}

					// Skips the key and value dispatch below, which is only for plain connection
					// fields.
					continue;
				}

				if (value == null) {
					continue;
				}

				if (key.toLowerCase().compareTo("type") == 0) {
					connection.type = UiFactory.parseConnectionType(value);
				}
				else if (key.toLowerCase().compareTo("protocol") == 0) {
					connection.protocol = UiFactory.parseProtocolType(value);
				}
				else if (key.toLowerCase().compareTo("label") == 0) {
					connection.label = value;
				}
				else if (key.toLowerCase().compareTo("host") == 0) {
					connection.host = value;
				}
				else if (key.toLowerCase().compareTo("port") == 0) {
					connection.port = UiFactory.parseIntParam(value, 0);
				}
				// the file numbers processors and inputs from 1, memory from 0
				else if (key.toLowerCase().compareTo("proc") == 0) {
					// For example proc 1 in the file is stored as processor 0; saveFile adds one
					// back when writing.
					connection.processor = UiFactory.parseIntParam(value, 1) - 1;
				}
				else if (key.toLowerCase().compareTo("input") == 0) {
					connection.camera = UiFactory.parseIntParam(value, 1) - 1;
				}
				else if (key.toLowerCase().compareTo("login") == 0) {
					connection.user = value;
				}
				else if (key.toLowerCase().compareTo("password") == 0) {
					connection.password = value;
				}
				else if (key.toLowerCase().compareTo("proxy") == 0) {
					connection.useProxy = UiFactory.parseBoolParam(value, false);
				}
				else if (key.toLowerCase().compareTo("proxyhost") == 0) {
					connection.proxyHost = value;
				}
				else if (key.toLowerCase().compareTo("proxyport") == 0) {
					connection.proxyPort = UiFactory.parseIntParam(value, 0);
				}
				else if (key.toLowerCase().compareTo("proxylogin") == 0) {
					connection.proxyLogin = value;
				}
				else if (key.toLowerCase().compareTo("proxypassword") == 0) {
					connection.proxyPassword = value;
				}
			}

			// A connection without a parameters element still gets a fresh CameraSource, so
			// addConnection never receives null options.
			if (defaultOptions == null) {
				defaultOptions = new CameraSource();
			}

			// Called once per connection element, in document order, as soon as that element is
			// parsed.
			UiFactory.config.addConnection(-1, connection, defaultOptions);
		}
	}

	/**
	 * Only the last parameters element counts, because each one starts a new rectangle sized to
	 * the connection panel's cell width and preferred height; missing x, y, width or height
	 * elements keep those starting values.
	 */
	private static void parseConnectionFrame(Node frameNode) {
		Rectangle bounds = null;
		NodeList parts = frameNode.getChildNodes();

		for (int i = 0; i < parts.getLength(); i++) {
			Node childNode = parts.item(i);

			if (childNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			if (childNode.getNodeName().toLowerCase().compareTo("parameters") != 0) {
				continue;
			}

			bounds = new Rectangle(0, 0, ConnectionPanel.cellWidth(), ConnectionPanel.preferredHeight());
			NodeList settings = childNode.getChildNodes();

			for (int j = 0; j < settings.getLength(); j++) {
				Node settingNode = settings.item(j);

				if (settingNode.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				String name = settingNode.getNodeName();
				String value = getText(settingNode);

				if (value == null) {
					continue;
				}

				if (name.toLowerCase().compareTo("x") == 0) {
					bounds.x = UiFactory.parseIntParam(value, 0);
				}
				else if (name.toLowerCase().compareTo("y") == 0) {
					bounds.y = UiFactory.parseIntParam(value, 0);
				}
				else if (name.toLowerCase().compareTo("width") == 0) {
					bounds.width = UiFactory.parseIntParam(value, 0);
				}
				else if (name.toLowerCase().compareTo("height") == 0) {
					bounds.height = UiFactory.parseIntParam(value, 0);
				}
			}
		}

		// With no parameters element bounds stays null, and that null replaces any bounds already
		// in config.
		UiFactory.config.bounds = bounds;
	}

	/**
	 * Every failure (parser setup, bad XML, unreadable file, wrong root) returns false before
	 * config is touched; true means the root matched, even if it held no connections.
	 */
	public static boolean loadFile(final String dir, final String fileName) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;

		try {
			// Refusing DOCTYPE declarations stops the parser from handling DTDs and external
			// entities, so a file that declares one fails to parse and loadFile returns false.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (ParserConfigurationException ex) {
			// parser without this feature: keep its defaults
		}

		try {
			builder = factory.newDocumentBuilder();
		}
		catch (ParserConfigurationException ex) {
			return false;
		}

		// With a null dir, java.io.File resolves fileName on its own.
		File sourceFile = new File(dir, fileName);
		Document doc;

		try {
			doc = builder.parse(sourceFile);
		}
		catch (SAXException ex) {
			return false;
		}
		catch (IOException ex) {
			return false;
		}

		Node root = doc.getDocumentElement();

		// Checked in lower case, so any capitalisation of the root name is accepted.
		if (root.getNodeName().toLowerCase().compareTo("videomon-client") != 0) {
			return false;
		}

		NodeList items = root.getChildNodes();

		// Several connections elements all add their connections; with several connection-frame
		// elements the last one decides the bounds.
		for (int i = 0; i < items.getLength(); i++) {
			Node childNode = items.item(i);

			if (childNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			String nodeName = childNode.getNodeName();

			if (nodeName.toLowerCase().compareTo("connections") == 0) {
				parseConnections(childNode);
			}
			else if (nodeName.toLowerCase().compareTo("connection-frame") == 0) {
				parseConnectionFrame(childNode);
			}
		}

		return true;
	}

	/**
	 * Deletes the existing file before opening the new stream, so a failure after the delete
	 * leaves no file at that path; returns true only when the transform completed.
	 */
	private static boolean writeDocument(final String dir, final String fileName, Document doc) {
		File targetFile;

		try {
			targetFile = new File(dir, fileName);
			targetFile.delete();
		}
		catch (SecurityException ex) {
			return false;
		}

		FileOutputStream fs;

		try {
			fs = new FileOutputStream(targetFile);
		}
		catch (FileNotFoundException ex) {
			return false;
		}
		catch (SecurityException ex) {
			return false;
		}

		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer;

		try {
			transformer = tFactory.newTransformer();
		}
		catch (TransformerConfigurationException ex) {
			return false;
		}

		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(fs);

		// The resource block closes the stream after the transform, whether it succeeds or throws.
		try (fs) {
			transformer.transform(source, result);
		}
		catch (TransformerException ex) {
			return false;
		}
		catch (IOException ex) {
			return false;
		}

		return true;
	}

	/**
	 * Appends an element named nodeName whose only child is a text node holding value; the
	 * serializer escapes the text when writing.
	 */
	private static void appendTextElement(Document doc, Element parent, final String nodeName, final String value) {
		Text textNode = doc.createTextNode(value);
		Element childElement = doc.createElement(nodeName);

		childElement.appendChild(textNode);
		parent.appendChild(childElement);
	}

	/**
	 * Builds the whole document in memory from UiFactory.config before writing anything, so a
	 * builder failure leaves the file untouched.
	 */
	public static boolean saveFile(final String dir, final String fileName) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;

		try {
			builder = factory.newDocumentBuilder();
		}
		catch (ParserConfigurationException ex) {
			return false;
		}

		Document doc = builder.newDocument();
		Node root = doc.createElement("videomon-client");

		((Element) root).setAttribute("version", "1");

		// With no connections the connections element is left out, and reloading the file adds
		// none.
		if (UiFactory.config.count > 0) {
			Node connectionsNode = doc.createElement("connections");

			for (int i = 0; i < UiFactory.config.count; i++) {
				CameraConfig connection = UiFactory.config.getConnection(i);
				Element connectionElement = doc.createElement("connection");

				connectionElement.setAttribute("number", Integer.toString(i + 1));
				// Type and protocol are written as names looked up by index, so those fields must
				// be valid indices into the UiFactory arrays.
				appendTextElement(doc, connectionElement, "type", UiFactory.connectionTypes[connection.type]);
				appendTextElement(doc, connectionElement, "protocol", UiFactory.protocolTypes[connection.protocol]);

				if (connection.label != null) {
					appendTextElement(doc, connectionElement, "label", connection.label);
				}

				// Host and port are always written; label, login and password only when not null,
				// so on reload they keep CameraConfig's defaults.
				appendTextElement(doc, connectionElement, "host", connection.host);
				appendTextElement(doc, connectionElement, "port", Integer.toString(connection.port));
				// Adds one back to match the decrement in parseConnections; processor 0 is written
				// as 1.
				appendTextElement(doc, connectionElement, "proc", Integer.toString(connection.processor + 1));
				appendTextElement(doc, connectionElement, "input", Integer.toString(connection.camera + 1));

				if (connection.user != null) {
					appendTextElement(doc, connectionElement, "login", connection.user);
				}

				if (connection.password != null) {
					appendTextElement(doc, connectionElement, "password", connection.password);
				}

				// The proxy fields are written only when useProxy is true; loadFile otherwise leaves
				// them at their defaults.
				if (connection.useProxy) {
					appendTextElement(doc, connectionElement, "proxy", Boolean.toString(connection.useProxy));
					appendTextElement(doc, connectionElement, "proxyhost", connection.proxyHost);
					appendTextElement(doc, connectionElement, "proxyport", Integer.toString(connection.proxyPort));

					if (connection.proxyLogin != null) {
						appendTextElement(doc, connectionElement, "proxylogin", connection.proxyLogin);
					}

					if (connection.proxyPassword != null) {
						appendTextElement(doc, connectionElement, "proxypassword", connection.proxyPassword);
					}
				}

				// A parameters element is written for every connection, so on reload each
				// connection takes the parameters branch.
				CameraSource defaultOptions = UiFactory.config.getConnectionOptions(i);
				Element defaultElement = doc.createElement("parameters");

				appendTextElement(doc, defaultElement, "x", Integer.toString(defaultOptions.x));
				appendTextElement(doc, defaultElement, "y", Integer.toString(defaultOptions.y));
				appendTextElement(doc, defaultElement, "width", Integer.toString(defaultOptions.width));
				appendTextElement(doc, defaultElement, "height", Integer.toString(defaultOptions.height));
				// The state is saved by name through stateNames, indexed by the stored state
				// value.
				appendTextElement(doc, defaultElement, "state", UiFactory.stateNames[defaultOptions.state]);
				appendTextElement(doc, defaultElement, "transfersize", Integer.toString(defaultOptions.transferSize));
				appendTextElement(doc, defaultElement, "realtimedelayms", Long.toString(defaultOptions.realTimeDelayMs));
				appendTextElement(doc, defaultElement, "sequentialdelayms", Long.toString(defaultOptions.sequentialDelayMs));
				appendTextElement(doc, defaultElement, "controlbar", Boolean.toString(defaultOptions.controlBar));
				appendTextElement(doc, defaultElement, "statusbar", Boolean.toString(defaultOptions.statusBar));
				appendTextElement(doc, defaultElement, "sequentialbar", Boolean.toString(defaultOptions.sequentialBar));
				appendTextElement(doc, defaultElement, "namebar", Boolean.toString(defaultOptions.nameBar));

				connectionElement.appendChild(defaultElement);
				connectionsNode.appendChild(connectionElement);
			}

			root.appendChild(connectionsNode);
		}

		// Frame bounds are saved only when a layout exists; if its parent is a MainFrame the
		// frame's bounds are stored instead of the panel's, so parseConnectionFrame later restores
		// the window's position and size.
		if (UiFactory.config.layout != null) {
			Rectangle bounds = UiFactory.config.layout.getBounds();

			if (UiFactory.config.layout.getParent() instanceof MainFrame) {
				bounds = ((MainFrame) UiFactory.config.layout.getParent()).getBounds();
			}

			Node frameElement = doc.createElement("connection-frame");
			Element parametersElement = doc.createElement("parameters");

			appendTextElement(doc, parametersElement, "x", Integer.toString(bounds.x));
			appendTextElement(doc, parametersElement, "y", Integer.toString(bounds.y));
			appendTextElement(doc, parametersElement, "width", Integer.toString(bounds.width));
			appendTextElement(doc, parametersElement, "height", Integer.toString(bounds.height));

			frameElement.appendChild(parametersElement);
			root.appendChild(frameElement);
		}

		// The root is attached after all its children are built, making it the document element
		// before serialising.
		doc.appendChild(root);

		return writeDocument(dir, fileName, doc);
	}
}
