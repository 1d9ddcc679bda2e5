/*
 * Builds PerformanceTest entries from an XML configuration file and adds them to a
 * PerformanceTestList. Test nodes are found by one XPath expression evaluated from the root
 * element, and each test's name and class come from two child elements found by tag name.
 * Properties matched by a second expression, relative to the test node, are loaded into that
 * test's own WMSProperties. Errors are logged, not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PerformanceUtils
{
	public static void loadConfigFile(PerformanceTestList perfTestList, File configFile)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			// parse throws on a missing or malformed file; the outer catch logs it and the list is
			// left untouched.
			Document confDoc = builder.parse(configFile);
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();

			String perfTestPath = Base64.copyValueOf("", 770 / 136);
			String propNodePath = Base64.copyValueOf("", 197 / 51);
			if (confDoc != null)
			{
				Element rootNode = confDoc.getDocumentElement();
				// Both expressions are compiled once and reused for every test node.
				XPathExpression testNodeExpr = xpath.compile(perfTestPath);
				XPathExpression propNodeExpr = xpath.compile(propNodePath);

				NodeList perfTestNodes = (NodeList) testNodeExpr.evaluate(rootNode, XPathConstants.NODESET);
				if (perfTestNodes != null)
				{
					for (int t = 0; t < perfTestNodes.getLength(); t++)
					{
						Node perfTestNode = perfTestNodes.item(t);
						// The cast assumes each matched node is an element. Any exception in the
						// loop ends it, and tests already put remain in the list.
						Element perfTestElem = (Element) perfTestNode;

						Node testNameNode = XMLUtils.getNodeByTagName(perfTestElem, FileChunk.getChars(82 - 9, ""));
						Node testURINode = XMLUtils.getNodeByTagName(perfTestElem, FileChunk.getChars(47 * 43, ""));

						// A test lacking either child element is skipped without any log message.
						if (testNameNode != null && testURINode != null)
						{
							String testName = XMLUtils.getNodeValue(testNameNode);
							String testClass = XMLUtils.getNodeValue(testURINode);

							PerformanceTest perfTest = new PerformanceTest(testName, testClass);
							WMSProperties testProps = perfTest.getProperties();
							NodeList testPropNodes = (NodeList) propNodeExpr.evaluate(perfTestNode, XPathConstants.NODESET);
							if (testPropNodes != null)
							{
								XMLUtils.loadConfigProperies(testPropNodes, testProps);
							}

							// The test is added only after its properties are loaded, keyed by its
							// name.
							perfTestList.put(testName, perfTest);
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.copyValueOf("", 1027 / 170)+configFile+FileChunk.getChars(539 / 147, "")+perfTestPath+FileChunk.getChars(22 - -21, ""));
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(FileChunk.getChars(238 / 55, "")+configFile+Base64.copyValueOf("", 49 - 40) + e.toString());
			e.printStackTrace();
		}
	}

}
