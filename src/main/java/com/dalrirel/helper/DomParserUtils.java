/*
 * Parses an XML config document and copies the settings of the config entry whose id child reads
 * "07" into a ConfigBean. parserXMLByDom wraps a string in an InputSource and calls
 * parserXmlByDom, returning null instead of throwing on any failure. Parsing walks every config
 * element under the root, and when one has a matching id it copies that element's version, desc,
 * mode and url children into the bean.
 */
package com.dalrirel.helper;

import android.content.Context;

import com.dalrirel.uapp.model.ConfigBean;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DomParserUtils {
	private Context context;
	private static final String TAG="DomParserUtils";
	public DomParserUtils(Context context) {
		super();
		this.context = context;
	}

	public  ConfigBean parserXmlByDom(InputSource inputSource) throws Exception {
		// 1.得到DOM解析器的工厂实例
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 禁止DOCTYPE和实体展开,防止外部实体注入
		try {
			// If the parser does not support this feature, the exception is ignored and parsing
			// goes on with only entity expansion turned off.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ignored) {
		}
		factory.setExpandEntityReferences(false);
		// 2.从DOM工厂获得DOM解析器
		DocumentBuilder builder;
		builder = factory.newDocumentBuilder();
		Document document = builder.parse(inputSource);// 解析xml输入源得到文档
		Element rootElement = document.getDocumentElement();// 返回根节点元素
		// getElementsByTagName matches config elements at any depth below the root, not only
		// direct children.
		NodeList nodeList = rootElement.getElementsByTagName("config");// 返回根节点中config节点列表
		ConfigBean configBean = new ConfigBean();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node config = nodeList.item(i);// 得到第i个config节点
			if (config.getNodeType() == Node.ELEMENT_NODE) {
				for(int ij = 0;ij<config.getChildNodes().getLength();ij++){
					Node tNode = config.getChildNodes().item(ij);
					// The id text must equal "07" exactly, so surrounding whitespace prevents a
					// match, and a config without a match leaves the bean untouched.
					if(tNode.getNodeName().equals("id")&&tNode.getTextContent().equals("07")){
						// Once a matching id is found, the whole child list is scanned again, so
						// the fields are read whether they come before or after the id; a later
						// matching config overwrites earlier values.
						for(int j = 0;j<config.getChildNodes().getLength();j++)
						{
							Node node = config.getChildNodes().item(j);
							if (node.getNodeName().equals("version")) {
								configBean.setVersion(node.getTextContent());
							} else if (node.getNodeName().equals("desc")) {
								configBean.setDesc(node.getTextContent());
							} else if (node.getNodeName().equals("mode")) {
								configBean.setMode(node.getTextContent());
							} else if (node.getNodeName().equals("url")) {
								configBean.setUrl(node.getTextContent());
							}
						}
					}
				}
			}
		}
		
		// With no matching config, the bean is returned without any setter having been called.
		return configBean;
	}
		/**
		 * 根据xml文档的字符串获取配置信息
		 * @param xmlStr
		 * @return
		 */
		public ConfigBean parserXMLByDom(String xmlStr){
			StringReader sr=new StringReader(xmlStr);
			InputSource is=new InputSource(sr);
			is.setEncoding("UTF-8");
			ConfigBean configBean = null;
			try {
				// Any exception, including malformed XML, is printed and null is returned, so
				// callers must check for null.
				configBean = parserXmlByDom(is);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return configBean;
		}

	
}
