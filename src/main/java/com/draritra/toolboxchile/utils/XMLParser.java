/*
 * Turns XML response strings into plain strings, lists, Android Bundles, domain objects and
 * settings on the application-wide Globales object. Every public method except
 * getCharacterDataFromElement builds its own DOM parser over the whole string. It then finds
 * elements by tag name or by fixed child position and reads their text through getValue and
 * getCharacterDataFromElement, which give the first child's character data or an empty string.
 * Several methods also decode JSON carried in element text, using org.json or Gson. Calls share no
 * state except what getDatosTecnico, getWifiConfiguraciones and getConfiguraciones write into
 * Globales, and what getConfiguraciones writes into static fields of Funciones.
 */
package com.draritra.toolboxchile.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.meu_customer.objects.OrderMeu;
import com.draritra.toolboxchile.objects.Boton;
import com.draritra.toolboxchile.objects.BotonDataTopologica;
import com.draritra.toolboxchile.objects.ButtonDynamicForm;
import com.draritra.toolboxchile.objects.DCT;
import com.draritra.toolboxchile.objects.DCTParamCaja;
import com.draritra.toolboxchile.objects.DCTParamFono;
import com.draritra.toolboxchile.objects.DCTParamFonoCabecera;
import com.draritra.toolboxchile.objects.DataForum;
import com.draritra.toolboxchile.objects.DataRespuestaForo;
import com.draritra.toolboxchile.objects.Deco;
import com.draritra.toolboxchile.objects.ElementFormulario;
import com.draritra.toolboxchile.objects.Formulario;
import com.draritra.toolboxchile.objects.MATERIAL_;
import com.draritra.toolboxchile.objects.MainButton;
import com.draritra.toolboxchile.objects.ManualesData;
import com.draritra.toolboxchile.objects.MapMarker;
import com.draritra.toolboxchile.objects.Notification;
import com.draritra.toolboxchile.objects.ParametrosFormulario;
import com.draritra.toolboxchile.objects.PetitionsListInfo;
import com.draritra.toolboxchile.objects.Port;
import com.draritra.toolboxchile.objects.PortItem;
import com.draritra.toolboxchile.objects.ResultClosingFormularyInfo;
import com.draritra.toolboxchile.objects.Retiros;
import com.draritra.toolboxchile.objects.ReturnResponse;
import com.draritra.toolboxchile.objects.TifAccessorio;
import com.draritra.toolboxchile.objects.TifElementos;
import com.draritra.toolboxchile.objects.TifFalla;
import com.draritra.toolboxchile.objects.ToaPetitionDetails;
import com.draritra.toolboxchile.objects.ToaPetitionItem;
import com.draritra.toolboxchile.objects.WebPotenciaObject;
import com.draritra.toolboxchile.objects.central_virtual.CentralVirtualDTO;
import com.draritra.toolboxchile.wifidesign.objects.PlantData;
import com.draritra.toolboxchile.wifidesign.objects.PlantaInfo;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The factories here use default settings, so whitespace between tags stays in the DOM as text
 * nodes. The many reads by position, such as getChildNodes().item(n) or an (Element) cast of every
 * child, therefore expect compact XML with no whitespace between elements; a stray text node would
 * shift the indexes or make the cast throw ClassCastException.
 */
public class XMLParser
{
	/**
	 * Returns the full text content of the first Value under the first child of the first Data
	 * element, or null when the Value lookup fails inside the try block; the raw XML is logged at
	 * warning level before parsing.
	 */
	public static String getJSONLivResponse(String xml) throws ParserConfigurationException, SAXException, IOException {
		Log.w("PARSER", xml);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);
		Element body = (Element)doc.getElementsByTagName("Data").item(0);
		// The first child of Data must be an element; this cast and the Data lookup sit outside
		// the try, so failures here propagate to the caller instead of yielding null.
		Element gateways = (Element)body.getChildNodes().item(0);
		String json = null;
		try {
			Element property = (Element)gateways.getElementsByTagName("Value").item(0);
			// getTextContent joins the text of all descendants, unlike
			// getCharacterDataFromElement, which reads only the first child node.
			json = property.getTextContent();
		} catch(Exception e) {json = null; e.printStackTrace();}

		// A missing Value makes property null, so getTextContent throws NullPointerException,
		// which the catch turns into a null result.
		return json;
	}

	public static String getMNGData(String xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		Element Data = (Element)doc.getElementsByTagName("Data").item(0);
		// Gives only the first text node of the first Data element: an empty Data, or a Data whose
		// first child is an element, yields an empty string, and a response without Data throws
		// NullPointerException.
		return getCharacterDataFromElement(Data);
	}

	/**
	 * Flattens the text of every child of every Return element into one list in document order,
	 * for example <Return><Code>0</Code><Desc>OK</Desc></Return> gives ["0", "OK"].
	 */
	public static ArrayList<String> getReturnCode(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<String> codeArray = new ArrayList<String>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList rangeString = doc.getElementsByTagName("Return");

		for (int i = 0; i < rangeString.getLength(); i++)
		{
			Element range = (Element) rangeString.item(i);
			NodeList findcount = range.getChildNodes();
			for (int j = 0; j < findcount.getLength(); j++) {
				// Each child is cast to Element, so a Return with text or whitespace between its
				// children throws ClassCastException; a child that itself holds elements
				// contributes an empty string.
				Element childNode = (Element)findcount.item(j);
				String attribute = getCharacterDataFromElement(childNode);
				codeArray.add(attribute);
			}
		}

		return codeArray;
	}

	/**
	 * Uses the same flattening as getReturnCode, over Property elements instead of Return
	 * elements.
	 */
	public static ArrayList<String> getJsonActivities(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<String> codeArray = new ArrayList<String>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		// getElementsByTagName also returns nested Property elements, so a Property inside another
		// appears on its own and its children are read again after its parent's.
		NodeList rangeString = doc.getElementsByTagName("Property");

		for (int i = 0; i < rangeString.getLength(); i++)
		{
			Element range = (Element) rangeString.item(i);
			NodeList findcount = range.getChildNodes();
			for (int j = 0; j < findcount.getLength(); j++) {
				Element childNode = (Element)findcount.item(j);
				String attribute = getCharacterDataFromElement(childNode);
				codeArray.add(attribute);
			}
		}

		return codeArray;
	}

	/**
	 * Builds exactly three BotonDataTopologica objects in a fixed order (BotonCertifica,
	 * BotonFact, BotonPGU), so callers can address them by list index 0, 1 and 2.
	 */
	public static ArrayList<BotonDataTopologica> getStateButtonsTopologica(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<BotonDataTopologica> arrayBotones = new ArrayList<BotonDataTopologica>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		// Each of the three tags and their State and Message children must be present; a missing
		// element reaches getValue as null and throws NullPointerException.
		Element boton = (Element)doc.getElementsByTagName("BotonCertifica").item(0);
		BotonDataTopologica bBack = new BotonDataTopologica();
		bBack.setState(getValue(boton, "State"));
		bBack.setType(getValue(boton, "Type"));
		bBack.setMessage(getValue(boton, "Message"));
		arrayBotones.add(bBack);

		// Unlike the first button, BotonFact and BotonPGU get no Type, so their type is whatever
		// BotonDataTopologica holds by default.
		boton = (Element)doc.getElementsByTagName("BotonFact").item(0);
		bBack = new BotonDataTopologica();
		bBack.setState(getValue(boton, "State"));
		bBack.setMessage(getValue(boton,"Message"));
		arrayBotones.add(bBack);

		boton = (Element)doc.getElementsByTagName("BotonPGU").item(0);
		bBack = new BotonDataTopologica();
		bBack.setState(getValue(boton, "State"));
		bBack.setMessage(getValue(boton, "Message"));
		arrayBotones.add(bBack);

		return arrayBotones;
	}

	/**
	 * Produces one LinkedHashMap per child of the first Data element, keeping server order; a
	 * child whose Name is not one of the four recognised names still adds an empty map, so list
	 * positions match the children.
	 */
	public static ArrayList<LinkedHashMap<String,String>> getResolutions(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<LinkedHashMap<String,String>> returnArray = new ArrayList<LinkedHashMap<String,String>>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList data = doc.getElementsByTagName("Data");
		Element body = (Element)data.item(0);
		NodeList properties = body.getChildNodes();
		for (int k = 0; k < properties.getLength(); k++){
			// Every child of Data must be an element; whitespace text between them throws
			// ClassCastException.
			Element elProperty = (Element) properties.item(k);//Cada uno de los distintos Property

			// The Name lookup searches all descendants, so it finds the property's own Name only
			// when that Name comes before any nested Name in the document.
			String name = getCharacterDataFromElement((Element)(elProperty.getElementsByTagName("Name")).item(0));

			LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();


			if(name.equals("IdFatc")){
				String value = getCharacterDataFromElement((Element)(elProperty.getElementsByTagName("Value")).item(0));//valor de esa propiedad

				map.put(name,value);
			}else if(name.equals("NumPeticion")){
				String value = getCharacterDataFromElement((Element)(elProperty.getElementsByTagName("Value")).item(0));//valor de esa propiedad

				map.put(name,value);
			}else if(name.equals("ListOfResolutions")){

				// For a resolution list, each ListValue becomes one map entry from its Id to its
				// Name, for example Properties Id=5 and Name=Fixed give map.put("5", "Fixed").
				NodeList listValue = elProperty.getElementsByTagName("ListValue");//listados de resoluciones
				for (int p = 0; p < listValue.getLength(); p++){
					Element listElementProperty = (Element)listValue.item(p);

					NodeList stringResolution = listElementProperty.getElementsByTagName("Property");
					// id and resolutionName start empty for every ListValue, so a ListValue
					// lacking Id is stored under the key "", and a repeated Id overwrites the
					// earlier name while keeping the earlier insertion position.
					String id ="";
					String resolutionName ="";


					for (int j = 0; j < stringResolution.getLength(); j++){
						Element resolutionProperty = (Element)(stringResolution.item(j));
						String resolutionIdentifier = getCharacterDataFromElement((Element)(resolutionProperty.getElementsByTagName("Name")).item(0));
						String resolutionValue = getCharacterDataFromElement((Element)(resolutionProperty.getElementsByTagName("Value")).item(0));

						// Properties named other than Id or Name are ignored; if either name
						// repeats within one ListValue, the last value read wins.
						if (resolutionIdentifier.equals("Id"))
							id = resolutionValue;
						else if(resolutionIdentifier.equals("Name"))
							resolutionName = resolutionValue;
					}

					map.put(id,resolutionName);

				}
			}else if(name.equals("ListOfSubResolutions")){
				// Sub-resolutions follow the same Id-to-Name rule as resolutions; both lists end
				// up in the same kind of map, so callers tell them apart only by list position.
				NodeList listValue = elProperty.getElementsByTagName("ListValue");//listados de subresoluciones
				for (int p = 0; p < listValue.getLength(); p++){
					Element listElementProperty = (Element)listValue.item(p);

					NodeList stringResolution = listElementProperty.getElementsByTagName("Property");
					String id ="";
					String resolutionName ="";


					for (int j = 0; j < stringResolution.getLength(); j++){
						Element resolutionProperty = (Element)(stringResolution.item(j));
						String resolutionIdentifier = getCharacterDataFromElement((Element)(resolutionProperty.getElementsByTagName("Name")).item(0));
						String resolutionValue = getCharacterDataFromElement((Element)(resolutionProperty.getElementsByTagName("Value")).item(0));

						if (resolutionIdentifier.equals("Id"))
							id = resolutionValue;
						else if(resolutionIdentifier.equals("Name"))
							resolutionName = resolutionValue;
					}

					map.put(id,resolutionName);

				}
			}

			returnArray.add(map);
		}

		return returnArray;
	}

	/**
	 * Returns the first text node of the first CantDecos element; a response without CantDecos
	 * throws NullPointerException.
	 */
	public static String getCantDeco(String xml) throws ParserConfigurationException, SAXException, IOException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		Element deco = (Element)doc.getElementsByTagName("CantDecos").item(0);


		return getCharacterDataFromElement(deco);
	}

	public static Boolean isMigrationCuToFO(String xml) throws ParserConfigurationException, SAXException, IOException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		Element cu = (Element)doc.getElementsByTagName("BotonMigracionCuFo").item(0);

		// Integer.parseInt means "1", "01" or "+1" all count as true and any other number as
		// false, while empty or non-numeric text throws NumberFormatException.
		return Integer.parseInt(getCharacterDataFromElement(cu)) == 1;
	}

	/**
	 * Always returns three strings: codigoError, mensajeError, and then estado when the code
	 * equals "000" or an empty string otherwise, for example code "105" gives ["105", message,
	 * ""].
	 */
	public static ArrayList<String> getStateClient(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<String> dataArray = new ArrayList<String>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		Element codigoError = (Element)doc.getElementsByTagName("codigoError").item(0);
		dataArray.add(getCharacterDataFromElement(codigoError));
		if(!getCharacterDataFromElement(codigoError).equals("000")){
			// mensajeError is required in both branches; the estado element is read only on the
			// "000" branch, so error responses may omit it.
			dataArray.add(getCharacterDataFromElement((Element)doc.getElementsByTagName("mensajeError").item(0)));
			dataArray.add("");
		}else{
			dataArray.add(getCharacterDataFromElement((Element)doc.getElementsByTagName("mensajeError").item(0)));
			dataArray.add(getCharacterDataFromElement((Element)doc.getElementsByTagName("estado").item(0)));
		}
		return dataArray;
	}

	/**
	 * Turns each Parameters element into a Bundle with keys titulo (its Attribute) and contenido
	 * (its Value), keeping document order.
	 */
	public static ArrayList<Bundle> getDSLExpress(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<Bundle> dataArray = new ArrayList<Bundle>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);
		NodeList parameters = doc.getElementsByTagName("Parameters");
		for(int i = 0; i < parameters.getLength(); i++){

			Element parameter = (Element) parameters.item(i);

			Bundle bParam = new Bundle();
			bParam.putString("titulo", getValue(parameter, "Attribute"));
			bParam.putString("contenido", getValue(parameter, "Value"));
			dataArray.add(bParam);

		}
		return dataArray;
	}

	public static String[] getDinamycFormResultCode(String xml) throws ParserConfigurationException, SAXException, IOException {
		// The array has three slots: Code text, Description text, and an empty third slot that is
		// always "" in this method.
		String[] resultArray = new String[3];

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = null;
		doc = builder.parse(is);

		Element code = (Element)doc.getElementsByTagName("Code").item(0);
		resultArray[0] = getCharacterDataFromElement(code);

		Element  description = (Element)doc.getElementsByTagName("Description").item(0);
		resultArray[1] = getCharacterDataFromElement(description);

		resultArray[2] = "";

		return resultArray;
	}

	/**
	 * Scans Property elements in document order and returns the Value of the first one named
	 * exactly "RETURN" (case-sensitive), or "" when none matches.
	 */
	public static String getDinamycFormHeaderId(String xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList resultProperty = doc.getElementsByTagName("Property");
		for (int i = 0; i < resultProperty.getLength(); i++){
			Element elProperty = (Element)resultProperty.item(i);
			// Every Property visited must carry both Name and Value, since a missing one reaches
			// getCharacterDataFromElement as null before the name check.
			String propertyName = getCharacterDataFromElement((Element)(elProperty.getElementsByTagName("Name")).item(0));
			String propertyValue = getCharacterDataFromElement((Element)(elProperty.getElementsByTagName("Value")).item(0));

			if (propertyName.equals("RETURN"))
				return propertyValue;
		}

		return "";
	}

	/**
	 * Flattens the text of every child of every Data element into one list, using the same rules
	 * as getReturnCode.
	 */
	public static ArrayList<String> getReturnCodidosOCR(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<String> dataArray = new ArrayList<String>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList returnArray = doc.getElementsByTagName("Data");

		for (int i = 0; i < returnArray.getLength(); i++)
		{
			Element cod = (Element)returnArray.item(i);
			NodeList childList = cod.getChildNodes();
			for(int j = 0; j < childList.getLength(); j++){
				Element childNode = (Element)childList.item(j);
				String attribute = getCharacterDataFromElement(childNode);
				dataArray.add(attribute);
			}
		}

		return dataArray;
	}

	/**
	 * Same logic as getReturnCodidosOCR: the text of each child of each Data element, in document
	 * order.
	 */
	public static ArrayList<String> getReturnCodidosQR(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<String> dataArray = new ArrayList<String>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList returnArray = doc.getElementsByTagName("Data");

		for (int i = 0; i < returnArray.getLength(); i++)
		{
			Element codRetorno = (Element)returnArray.item(i);
			NodeList returnValueChild = codRetorno.getChildNodes();
			for(int j = 0; j < returnValueChild.getLength(); j++){

				Element childNode = (Element)returnValueChild.item(j);
				String attribute = getCharacterDataFromElement(childNode);
				dataArray.add(attribute);
			}
		}

		return dataArray;
	}

	/**
	 * Builds one Bundle per Element tag with keys ID, TYPE and VALUE, plus optional PLANTA,
	 * DISLOCAL, IDENTIFICATION, REITERADAS, HISTORICAS and SUBELEMENT, and a BOTONES key that is
	 * always present.
	 */
	public static ArrayList<Bundle> getResourcesNew(String xml) throws ParserConfigurationException, SAXException, IOException {

		Bundle bundleResource;
		ArrayList<Bundle> arrayResource = new ArrayList<Bundle>();

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = dBuilder.parse(is);


		// normalize merges adjacent text nodes, which matters because getCharacterDataFromElement
		// reads only the first child node of an element.
		doc.getDocumentElement().normalize();

		NodeList nList = doc.getElementsByTagName("Element");

		for (int temp = 0, n = nList.getLength(); temp < n; temp++) {
			Node nNode = nList.item(temp);

			Element eElement = (Element) nNode;
			// These lookups search all descendants, so Id, Type and Value come from the first
			// match in document order, and the lists below also take in tags that belong to nested
			// elements.
			Element idDOM =(Element)eElement.getElementsByTagName("Id").item(0);
			Element typeDOM =(Element)eElement.getElementsByTagName("Type").item(0);
			Element valueDOM =(Element)eElement.getElementsByTagName("Value").item(0);
			NodeList identificationList = eElement.getElementsByTagName("Identification");
			NodeList botonesList = eElement.getElementsByTagName("Botones");
			NodeList subElementList = eElement.getElementsByTagName("SubElement");

			bundleResource = new Bundle();


			// id is kept aside because an ID of "-1" suppresses all Identification processing
			// below.
			String id = getCharacterDataFromElement(idDOM);
			bundleResource.putString("ID", getCharacterDataFromElement(idDOM));
			bundleResource.putString("TYPE", getCharacterDataFromElement(typeDOM));
			bundleResource.putString("VALUE", getCharacterDataFromElement(valueDOM));

			Element plantaDOM =(Element)eElement.getElementsByTagName("Planta").item(0);
			Element disLocalDOM =(Element)eElement.getElementsByTagName("DisLocal").item(0);
			// PLANTA and DISLOCAL are added only when their element exists and has non-empty text,
			// so callers must handle the keys being absent.
			if(plantaDOM != null)
			{
				String planta = getCharacterDataFromElement(plantaDOM);
				if(planta != null && !planta.isEmpty())
					bundleResource.putString("PLANTA" , planta);
			}
			if(disLocalDOM != null)
			{
				String disLocal = getCharacterDataFromElement(disLocalDOM);
				if(disLocal != null && !disLocal.isEmpty())
					bundleResource.putString("DISLOCAL" , disLocal);
			}

			ArrayList<String> arrayBotones = new ArrayList<String>();
			for (int i = 0; i < botonesList.getLength(); i++){
				Element botonesDOM = (Element)botonesList.item(i);
				// Each Botones element becomes one string "Id;Name;Enabled", for example
				// "3;Reset;true".
				String boton = getCharacterDataFromElement((Element)botonesDOM.getElementsByTagName("Id").item(0)) +";";
				boton += getCharacterDataFromElement((Element)botonesDOM.getElementsByTagName("Name").item(0)) +";";
				boton += getCharacterDataFromElement((Element)botonesDOM.getElementsByTagName("Enabled").item(0));
				arrayBotones.add(boton);
			}

			if(arrayBotones.size() > 0){
				bundleResource.putStringArrayList("BOTONES", arrayBotones);
			}else{
				// With no Botones the key is still stored, mapped to null, so
				// getStringArrayList("BOTONES") returns null instead of an empty list.
				bundleResource.putStringArrayList("BOTONES", null);
			}

			if(identificationList != null)
				if(identificationList.getLength() > 0 && !id.equals("-1")){
					ArrayList<String> identArrayList = new ArrayList<String>();
					ArrayList<String> reiterArrayList = new ArrayList<String>();
					ArrayList<String> histArrayList = new ArrayList<String>();
					for(int a = 0; a < identificationList.getLength(); a++){
						// Each child of an Identification is an entry whose first two children are
						// the identifier and its value; the entries are joined as
						// "identifier&value" with ";" between them, for example
						// "REITERADAS&2;HISTORICAS&1".
						NodeList nodeList = identificationList.item(a).getChildNodes();
						String ident = "";
						for(int i = 0; i < nodeList.getLength(); i++){
							Node ne = nodeList.item(i);
							Element identE = (Element)nodeList.item(i);
							Element elementIdent = (Element)ne.getChildNodes().item(0);
							Element elementValue = (Element)ne.getChildNodes().item(1);
							// Details are looked up under the current entry, and whether they are
							// read as reiteradas or historicas depends on the entry's identifier
							// text, compared without regard to case.
							NodeList detailsList = identE.getElementsByTagName("Details");

							if(i > 0)
								ident += ";";
							ident += getCharacterDataFromElement(elementIdent)+"&"+getCharacterDataFromElement(elementValue);
							String identValue = getCharacterDataFromElement(elementIdent);
							if(detailsList != null)
								if(detailsList.getLength() > 0 && !id.equals("-1")){

									// Each Details block yields one string, built from its child
									// pairs of property name and value.
									for(int j = 0; j < detailsList.getLength(); j++){
										NodeList detailList = detailsList.item(j).getChildNodes();
										String reiterada = "";
										String historica = "";

										for(int k = 0; k < detailList.getLength(); k++){
											Node detail = detailList.item(k);
											Element elementDetP = (Element)detail.getChildNodes().item(0);
											Element elementDetV = (Element)detail.getChildNodes().item(1);
											String detailProp = getCharacterDataFromElement(elementDetP);

											// For REITERADAS, Servicio resets the string to
											// "value//" and Cantidad appends its value, so
											// Servicio=TV then Cantidad=3 gives "TV//3"; Servicio
											// must come first, or it overwrites what Cantidad
											// wrote.
											if(identValue.equalsIgnoreCase("REITERADAS")){
												if(detailProp.equalsIgnoreCase("Servicio")){
													if(getCharacterDataFromElement(elementDetV) != null)
														reiterada = getCharacterDataFromElement(elementDetV)+"//";
													else
														reiterada = "SIN INFORMACION //";
												}else if(detailProp.equalsIgnoreCase("Cantidad")){
													if(getCharacterDataFromElement(elementDetV) != null)
														reiterada += getCharacterDataFromElement(elementDetV);
													else
														reiterada = "SIN INFORMACION";
												}
											}else if(identValue.equalsIgnoreCase("HISTORICAS")){
												if(detailProp.equalsIgnoreCase("Fecha")){
													if(getCharacterDataFromElement(elementDetV) != null)
														historica = getCharacterDataFromElement(elementDetV)+"//";
													else
														historica = "SIN INFORMACION //";
												}else if(detailProp.equalsIgnoreCase("Causa")){
													if(getCharacterDataFromElement(elementDetV) != null)
														historica += getCharacterDataFromElement(elementDetV)+"//";
													else
														historica += "SIN INFORMACION //";
												}else if(detailProp.equalsIgnoreCase("Observaci\u00f3n")){
													if(getCharacterDataFromElement(elementDetV) != null)
														historica += getCharacterDataFromElement(elementDetV);
													else
														historica += "SIN INFORMACION";
												}
											}

										}
										// A string is added only for the two recognised
										// identifiers, so other identifiers contribute to
										// IDENTIFICATION but to neither detail list.
										if(identValue.equalsIgnoreCase("REITERADAS")){
											reiterArrayList.add(reiterada);
										}else if(identValue.equalsIgnoreCase("HISTORICAS")){
											histArrayList.add(historica);
										}
									}
								}

						}
						identArrayList.add(ident);
					}

					bundleResource.putStringArrayList("IDENTIFICATION", identArrayList);

					// REITERADAS and HISTORICAS are stored only when non-empty, whereas
					// IDENTIFICATION is stored whenever this block runs.
					if(reiterArrayList.size()>0)
						bundleResource.putStringArrayList("REITERADAS", reiterArrayList);

					if(histArrayList.size()>0)
						bundleResource.putStringArrayList("HISTORICAS", histArrayList);

				}

			if(subElementList != null)
				if(subElementList.getLength() > 0){

					ArrayList<String> subElementArrayList = new ArrayList<String>();

					// Each SubElement becomes one string of "identifier/value" pairs from its
					// Parameters, joined with ";", with the fourth Parameters (j == 3) left out;
					// for example, pairs A/1 through E/5 give "A/1;B/2;C/3;E/5".
					for (int i = 0; i < subElementList.getLength(); i++){
						Element subE = (Element)subElementList.item(i);
						NodeList nodeList = subE.getElementsByTagName("Parameters");

						String subList = "";
						for(int j = 0; j < nodeList.getLength(); j++){
							if(j != 3){
								Node ne = nodeList.item(j);
								Element elementIdent = (Element)ne.getChildNodes().item(0);
								Element elementValue = (Element)ne.getChildNodes().item(1);


								String s= getCharacterDataFromElement(elementIdent)+"/"+getCharacterDataFromElement(elementValue);
								// Only index 0 goes in without a leading separator, so skipping
								// index 3 still leaves exactly one ";" between the pairs that are
								// kept.
								if(j!=0){
									subList += ";"+s;
								}
								else
									subList += s;

							}
						}

						subElementArrayList.add(subList);


					}
					bundleResource.putStringArrayList("SUBELEMENT", subElementArrayList);
				}


			// Bundles are appended in the document order of the Element tags, nested ones
			// included.
			arrayResource.add(bundleResource);

		}
		return arrayResource;
	}

	public static ArrayList<String> getDatosTecnico(String xml, Context context) throws ParserConfigurationException, SAXException, IOException {
		// The context's application object must be Globales, or this cast throws
		// ClassCastException before any parsing.
		Globales globales = (Globales) context.getApplicationContext();
		ArrayList<String> datoTecnicoArray = new ArrayList<String>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList datoTecnicoList = doc.getElementsByTagName("DatosTecnico");

		// Collects the text of every child of each DatosTecnico element except buttonsList, in
		// document order; a child holding elements gives an empty string.
		for(int i = 0; i < datoTecnicoList.getLength(); i++){
			Element datoTecnicoElement = (Element) datoTecnicoList.item(i);
			NodeList datoTecnicoChild = datoTecnicoElement.getChildNodes();
			for (int j = 0; j < datoTecnicoChild.getLength(); j++){
				Element datoTecnico = (Element)datoTecnicoChild.item(j);
				if(!datoTecnico.getTagName().equals("buttonsList")){
					String attribute = getCharacterDataFromElement(datoTecnico);

					datoTecnicoArray.add(attribute);
				}
			}
		}

		JSONArray jsonArray = new JSONArray();

		NodeList buttonsList = doc.getElementsByTagName("buttonsList");

		// Every buttonsList anywhere in the document becomes a MainButton; enabledButton is true
		// only for the text "true" in any letter case.
		for (int i = 0; i < buttonsList.getLength(); i++) {
			Element elementBt = (Element) buttonsList.item(i);

			MainButton btn = new MainButton(getValue(elementBt, "idButton"), getValue(elementBt, "nameButton"), Boolean.valueOf(getValue(elementBt, "enabledButton")));
			Gson gson = new Gson();
			String jsonButton = gson.toJson(btn);

			// jsonButton is already a JSON string, so the array holds quoted JSON strings rather
			// than nested objects, for example ["{\"...\"}"].
			jsonArray.put(jsonButton);
		}

		// The global button list is replaced on every call, with "[]" when the response carries no
		// buttonsList.
		globales.setMainArrayButtons(jsonArray.toString());


		return datoTecnicoArray;
	}

	/**
	 * Scans the children of the first Data element for a property named DATA (any letter case) and
	 * copies the settings in its JSON value into Globales; nothing is returned.
	 */
	public static void getWifiConfiguraciones(String xml, Context context) throws ParserConfigurationException, SAXException, IOException {
		Globales globales = (Globales) context.getApplicationContext();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		Element data = (Element)doc.getElementsByTagName("Data").item(0);
		NodeList children = data.getChildNodes();
		for(int i =0;i<children.getLength();i++)
		{
			Element child=(Element) children.item(i);
			String nameChild=getValue(child, "Name");
			String valueChild=getValue(child, "Value");
			if(nameChild.equalsIgnoreCase("DATA")){
				try {
					JSONObject jsonResult=new JSONObject(valueChild);
					JSONArray sw = jsonResult.getJSONArray("CONFIG_WIFI");
					for (int a = 0; a < sw.length(); a++) {
						JSONObject jsonElement = sw.getJSONObject(a);
						// Each CONFIG_WIFI entry is matched by its exact ident against every known
						// name in turn; an unknown ident is ignored, and a repeated ident lets the
						// later entry win.
						if(jsonElement.getString("ident").equals("RSSI_Minimo_24Ghz")){
							globales.setRssiMin24(jsonElement.getString("valor"));
						}
						if(jsonElement.getString("ident").equals("RSSI_Maximo_24Ghz")){
							globales.setRssiMax24(jsonElement.getString("valor"));
						}
						if(jsonElement.getString("ident").equals("RSSI_Minimo_50Ghz")){
							globales.setRssiMin5(jsonElement.getString("valor"));
						}
						if(jsonElement.getString("ident").equals("RSSI_Maximo_50Ghz")){
							globales.setRssiMax5(jsonElement.getString("valor"));
						}
						if(jsonElement.getString("ident").equals("URL_VIDEO_TUTORIAL")){
							globales.setHeatMapTutorialUrl(jsonElement.getString("valor"));
						}
						if(jsonElement.getString("ident").equals("GIF_WIFI")){
							globales.setHeatMapGif(jsonElement.getString("valor"));
						}
						if(jsonElement.getString("ident").equals("GIF_WIFI_2")){
							globales.setHeatMapGif2(jsonElement.getString("valor"));
						}
						if(jsonElement.getString("ident").equals("GIF_REPETIDOR")){
							globales.setRepetidorRecGif(jsonElement.getString("valor"));
						}
						if(jsonElement.getString("ident").equals("2G")){
							globales.setCalidad2G(jsonElement.getString("valor"));
						}
						if(jsonElement.getString("ident").equals("3G")){
							globales.setCalidad3G(jsonElement.getString("valor"));
						}
						if(jsonElement.getString("ident").equals("4G")){
							globales.setCalidad4G(jsonElement.getString("valor"));
						}
						if(jsonElement.getString("ident").equals("POINTS_RESTRICTION_MSG")){
							globales.setHeatmapMinPointsMsg(jsonElement.getString("valor"));
						}
					}

					JSONArray swVers = new JSONObject(valueChild).optJSONArray("CONFIG_VERSION");


					// HEATMAP_RESTRICTIONS, REFUSE_MOTIVES, REFUSE_POINTS and WD_MATERIAL_LIST are
					// required; if one is missing, the JSONException skips every later step, while
					// settings already written from earlier arrays stay in Globales.
					JSONArray heatMapRestrictions = new JSONObject(valueChild).getJSONArray("HEATMAP_RESTRICTIONS");

					for (int a = 0; a < heatMapRestrictions.length(); a++) {
						JSONObject jsonElement = heatMapRestrictions.getJSONObject(a);

						if(jsonElement.getString("ident").equals("THRESHOLD_SECONDS")){
							// getInt accepts a JSON number or a numeric string for
							// THRESHOLD_SECONDS; any other value throws JSONException and ends
							// processing of the remaining settings.
							globales.setHeatmapRuleCooldown(jsonElement.getInt("valor"));
						}
						if(jsonElement.getString("ident").equals("DGREES_POWER_GOOD")){
							globales.setHeatmapDegrees(jsonElement.getString("valor"));
						}
						if(jsonElement.getString("ident").equals("LIMIT_DEVIATION_POWER_GOOD")){
							globales.setHeatmapDeviationGoodSignal(jsonElement.getString("valor"));
						}
						if(jsonElement.getString("ident").equals("DETECTED_DEVIATION_POWER_GOOD")){
							globales.setHeatmapDetectDeviationGoodSignal(jsonElement.getString("valor"));
						}
						if(jsonElement.getString("ident").equals("LIMIT_DEVIATION_POWER_REGULAR")){
							globales.setHeatmapDeviationRegularSignal(jsonElement.getString("valor"));
						}
						if(jsonElement.getString("ident").equals("DETECTED_DEVIATION_POWER_REGULAR")){
							globales.setHeatmapDetectDeviationRegularSignal(jsonElement.getString("valor"));
						}
						if(jsonElement.getString("ident").equals("DIFFERENCE_POWER_MIN_REGULAR_50GHZ")){
							globales.setHeatmapDifferenceReg5Ghz(jsonElement.getString("valor"));
						}
						if(jsonElement.getString("ident").equals("DIFFERENCE_POWER_MIN_REGULAR_24GHZ")){
							globales.setHeatmapDifferenceReg24Ghz(jsonElement.getString("valor"));
						}
						if(jsonElement.getString("ident").equals("POWER_LIMIT_REGULAR_MIN")){
							globales.setHeatmapRegularSignal(jsonElement.getString("valor"));
						}
						if(jsonElement.getString("ident").equals("POWER_LIMIT_BAD_MIN")){
							globales.setHeatmapBadSignal(jsonElement.getString("valor"));
						}
						if(jsonElement.getString("ident").equals("CLOSE_TO_ROUTER_24GHZ")){
							globales.setRssiMinRouter24Ghz(jsonElement.getString("valor"));
						}
						if(jsonElement.getString("ident").equals("CLOSE_TO_ROUTER_50GHZ")){
							globales.setRssiMinRouter5Ghz(jsonElement.getString("valor"));
						}
						if(jsonElement.getString("ident").equals("MINIMUM_X")){
							globales.setMinimumX(jsonElement.getString("valor"));
						}
						if(jsonElement.getString("ident").equals("MINIMUM_Y")){
							globales.setMinimumY(jsonElement.getString("valor"));
						}
					}
					// These three arrays are stored as raw JSON text for other code to parse
					// later.
					globales.setRefuseMotives(new JSONObject(valueChild).getJSONArray("REFUSE_MOTIVES").toString());

					globales.setHeatmapMotivosMinPoints(new JSONObject(valueChild).getJSONArray("REFUSE_POINTS").toString());

					globales.setWifiDesignMaterialList(new JSONObject(valueChild).getJSONArray("WD_MATERIAL_LIST").toString());
				} catch (JSONException e) {
					e.printStackTrace();

					FirebaseCrashlytics.getInstance().log("class: XMLParser"+"##"+
							"method: getWifiConfiguraciones()"+"##"+
							"cause: "+ Log.getStackTraceString(e)+"##"+
							"JSON: "+valueChild);

					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		}
	}

	/**
	 * Applies configuration sections to Globales and to Funciones static fields, then turns the
	 * remaining Element entries into Boton objects; update entries are marked with actualizacion
	 * set to true.
	 */
	public static ArrayList<Boton> getConfiguraciones(String xml, Globales globales) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<Boton> arrayConfig = new ArrayList<Boton>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList mockList = doc.getElementsByTagName("mockblacklist");
		for (int i = 0; i < mockList.getLength(); i++)
		{
			Element mockElement = (Element) mockList.item(i);
			// Packages are added to the static blacklist on every call, and this method does not
			// clear it first.
			Funciones.blacklistMockPermission.add(getValue(mockElement,"package"));
		}

		NodeList capsule=doc.getElementsByTagName("capsuleRoute");
		// Single-value settings like this one are applied only when the tag occurs exactly once;
		// zero or several occurrences leave the previous value untouched.
		if(capsule.getLength()==1)
		{
			Element capsuleElement = (Element) capsule.item(0);
			Funciones.CAPSULA_URL=getValue(capsuleElement,"route");
		}

		NodeList checkSec=doc.getElementsByTagName("checklistSeguridad");
		if(checkSec.getLength()==1)
		{
			Element checkSecElement = (Element) checkSec.item(0);
			// Boolean.valueOf yields true only for "true" in any letter case, so any other status
			// text turns the checklist off.
			Funciones.checklistSeguridad=Boolean.valueOf(getValue(checkSecElement,"status"));

		}
		NodeList certDecoQrList = doc.getElementsByTagName("certDecoQr");
		Set<String> certDecoQr=new HashSet<>();
		for(int i =0;i<certDecoQrList.getLength();i++){
			Element child=(Element) certDecoQrList.item(i);
			String model=getValue(child, "model");
			String brand=getValue(child, "brand");

			// Decoder models are stored as "model&brand" in a HashSet, so duplicate pairs
			// collapse; the set is replaced even when empty, which clears earlier entries.
			certDecoQr.add(model+"&"+brand);


		}
		globales.setCertDecoQr(certDecoQr);
		NodeList certDecoIPTV = doc.getElementsByTagName("certDecoIPTV");
		Set<String> certDecoIPTVlist=new HashSet<>();
		for(int i =0;i<certDecoIPTV.getLength();i++){
			Element child=(Element) certDecoIPTV.item(i);
			String model=getValue(child, "model");
			String brand=getValue(child, "brand");

			certDecoIPTVlist.add(model+"&"+brand);


		}

		globales.setCertDecoIPTV(certDecoIPTVlist);

		NodeList timeoutMq = doc.getElementsByTagName("timeoutMQ");
		if(timeoutMq.getLength() == 1)
		{
			Element e = (Element) timeoutMq.item(0);
			String waitForTimeUnit = getValue(e,"value");
			// Integer.parseInt throws NumberFormatException on empty or non-numeric text, and that
			// exception propagates out of the whole method.
			globales.setTimeOutMQ(Integer.parseInt(waitForTimeUnit));
		}

		NodeList centralVirtual = doc.getElementsByTagName("centralVirtual");
		if(centralVirtual.getLength() == 1)
		{
			Element e = (Element) centralVirtual.item(0);
			String flowName = getValue(e,"flowName");
			String flowId = getValue(e,"flowId");
			Gson gson = new Gson();
			// The flow is stored as the Gson JSON of a CentralVirtualDTO; flowId must parse as an
			// int.
			CentralVirtualDTO central = new CentralVirtualDTO(flowName, Integer.parseInt(flowId));
			globales.setCentralVirtual(gson.toJson(central));
		}



		NodeList conectionMQ = doc.getElementsByTagName("timeConexMQ");
		if(conectionMQ.getLength() == 1)
		{
			Element e = (Element) conectionMQ.item(0);
			String waitForTimeUnit = getValue(e,"value");
			globales.setTimeConectionMQ(Integer.parseInt(waitForTimeUnit));
		}

		NodeList cercoTagCto = doc.getElementsByTagName("CERCO_TAG_CTO");
		if(cercoTagCto.getLength() == 1)
		{
			Element e = (Element) cercoTagCto.item(0);
			int waitForTimeUnit =  Integer.parseInt(getValue(e,"value"));
			globales.setCercoTagCto(waitForTimeUnit);
		}

		NodeList timeCounterIPTV = doc.getElementsByTagName("timeCounterIPTV");
		if(timeCounterIPTV.getLength() == 1)
		{
			Element e = (Element) timeCounterIPTV.item(0);
			String waitForTimeUnit = getValue(e,"value");
			globales.setTimeCounterIPTV(Integer.parseInt(waitForTimeUnit));
		}

		NodeList listDrop =  doc.getElementsByTagName("listMetrosDrop");
		ArrayList<String> drop = new ArrayList<String>();
		// Only the description of each listMetrosDrop is kept; the list is stored as a JSON array,
		// and only when at least one entry exists, so otherwise the previous value stays.
		for (int k = 0; k < listDrop.getLength(); k++){
			Element e = (Element) listDrop.item(k);
			getValue(e,"name");
			String descripcion =  getValue(e,"description");
			drop.add(descripcion);
		}
		if(!drop.isEmpty()) {
			Gson gson1 = new Gson();
			globales.setListMetrosDrop(gson1.toJson(drop));
		}


		// Every Element tag is classified by the tag name of its first child, which must be an
		// element; the settings handled directly below are applied here and then skipped by the
		// filter further down.
		NodeList configParams = doc.getElementsByTagName("Element");
		for (int i = 0; i < configParams.getLength(); i++)
		{
			Element configParam = (Element) configParams.item(i);
			Boton b = new Boton();
			Element configParamsElement = (Element)configParam.getChildNodes().item(0);

			if(configParamsElement.getTagName().equals("countHadaTries"))
				globales.setCountHadaTries(Integer.parseInt(getValue(configParam,"countHadaTries")));

			if(configParamsElement.getTagName().equals("secondsToWaitNotif"))
				globales.setSecondsToWaitNotif(Integer.parseInt(getValue(configParam,"secondsToWaitNotif")));

			if(configParamsElement.getTagName().equals("apiKeyMapsParam"))
				globales.setGoogleMapsApiKey(getValue(configParam,"apiKeyMapsParam"));

			if(configParamsElement.getTagName().equals("isTrackingAvailable"))
				globales.setTrackingAvailable(Boolean.parseBoolean(getValue(configParam, "isTrackingAvailable")));
			if(configParamsElement.getTagName().equals("configMessages")) {
				String configMessages = getValue(configParam, "configMessages");
				try {
					JSONObject jsonObject = new JSONObject(configMessages);
					// getString throws when MSG_ALWAYS_ALLOW_LOCATION is missing, which lands in
					// the catch; an empty message leaves the stored one unchanged.
					String alwaysAllowMsg = jsonObject.getString("MSG_ALWAYS_ALLOW_LOCATION");
					if(alwaysAllowMsg != null && !alwaysAllowMsg.isEmpty()){
						globales.setMsgAlwaysAllowLocation(alwaysAllowMsg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if(configParamsElement.getTagName().equals("configParams")) {
				String json = getValue(configParam, "configParams");
				try {
					JSONObject jsonObject = new JSONObject(json);
					// optString returns "" for a missing key, so each setting below is overwritten
					// only when the JSON carries a non-empty value for it.
					String meuCustomerString = jsonObject.optString("ID_FLOW_MEU_CUSTOMER");
					if(meuCustomerString != null && !meuCustomerString.isEmpty()){
						globales.setIdFlowMeuCustomer(meuCustomerString);
					}
					String nLineasString = jsonObject.optString("ID_FLOW_NLINEAS");
					if(nLineasString != null && !nLineasString.isEmpty()){
						globales.setIdFlowNLineas(nLineasString);
					}
					String maxSecPingInit = jsonObject.optString("MAX_SEC_PING_INITIAL");
					if(maxSecPingInit != null && !maxSecPingInit.isEmpty()){
						globales.setMaxSecPingInitial(maxSecPingInit);
					}
					String maxSecPingTest = jsonObject.optString("MAX_SEC_PING_TEST");
					if(maxSecPingTest != null && !maxSecPingTest.isEmpty()){
						globales.setMaxSecPingTest(maxSecPingTest);
					}
					String maxSecDown = jsonObject.optString("MAX_SEC_DOWNLOAD");
					if(maxSecDown != null && !maxSecDown.isEmpty()){
						globales.setMaxSecDownload(maxSecDown);
					}
					String maxSecUp = jsonObject.optString("MAX_SEC_UPLOAD");
					if(maxSecUp != null && !maxSecUp.isEmpty()){
						globales.setMaxSecUpload(maxSecUp);
					}
					String maxSecDownCu = jsonObject.optString("MAX_SEC_DOWNLOAD_CU");
					if(maxSecDownCu != null && !maxSecDownCu.isEmpty()){
						globales.setMaxSecDownloadCu(maxSecDownCu);
					}
					String maxSecUpCu = jsonObject.optString("MAX_SEC_UPLOAD_CU");
					if(maxSecUpCu != null && !maxSecUpCu.isEmpty()){
						globales.setMaxSecUploadCu(maxSecUpCu);
					}
					String speedtestScript = jsonObject.optString("SCRIPT_SPEEDTEST_NET");
					if(speedtestScript != null && !speedtestScript.isEmpty()){
						globales.setSpeedTestScript(speedtestScript);
					}
					String speedtestUrl = jsonObject.optString("SPEEDTEST_URL");
					if(speedtestUrl != null && !speedtestUrl.isEmpty()){
						globales.setSpeedTestUrl(speedtestUrl);
					}
					String speedtestUserAgent = jsonObject.optString("SPEEDTEST_AGENT");
					if(speedtestUserAgent != null && !speedtestUserAgent.isEmpty()){
						globales.setSpeedTestUserAgent(speedtestUserAgent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}


			// Entries with these first-child tags configure state elsewhere and produce no Boton.
			if(configParamsElement.getTagName().equals("timeoutMQ")||configParamsElement.getTagName().equals("timeConexMQ")||configParamsElement.getTagName().equals("CERCO_TAG_CTO")
					||configParamsElement.getTagName().equals("timeCounterIPTV") || configParamsElement.getTagName().equals("mockblacklist") || configParamsElement.getTagName().equals("capsuleRoute") ||
					configParamsElement.getTagName().equals("checklistSeguridad")||configParamsElement.getTagName().equals("certDecoQr")|| configParamsElement.getTagName().equals("certDecoIPTV") || configParamsElement.getTagName().equals("centralVirtual") ||
					configParamsElement.getTagName().equals("DatosTecnico") || configParamsElement.getTagName().equals("listMetrosDrop")
					|| configParamsElement.getTagName().equals("secondsToWaitNotif") || configParamsElement.getTagName().equals("apiKeyMapsParam")
					|| configParamsElement.getTagName().equals("isTrackingAvailable") || configParamsElement.getTagName().equals("configMessages") || configParamsElement.getTagName().equals("configParams")
					|| configParamsElement.getTagName().equals("countHadaTries")
					|| configParamsElement.getTagName().equals("timeMeu")){

				//OMITIMOS
			}else if(configParamsElement.getTagName().equals("actualizacion")){

				// configParamsElement is this same first child; an update entry becomes a Boton
				// whose id holds the version and whose name holds the url.
				Element elementConfig = (Element)configParam.getChildNodes().item(0);
				b.setId(getValue(elementConfig,"version"));
				b.setName(getValue(elementConfig,"url"));
				b.setActualizacion(true);
				arrayConfig.add(b);
			}else{

				// Any other Element is taken as a button: idBoton gives the id, Code the enabled
				// value and Description the name.
				b.setId(getValue(configParam,"idBoton"));
				b.setEnabled(getValue(configParam,"Code"));
				b.setName(getValue(configParam,"Description"));

				b.setActualizacion(false);
				arrayConfig.add(b);

			}

		}
		return arrayConfig;
	}

	/**
	 * The loop overwrites IMEI for each Data element, so the IMEI of the last Data wins, and "" is
	 * returned when there is no Data.
	 */
	public static String getIMEIFromService(String xml) throws ParserConfigurationException, SAXException, IOException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);
		String IMEI="";

		NodeList data = doc.getElementsByTagName("Data");
		for(int i =0;i<data.getLength();i++)
		{
			IMEI=getValue((Element) data.item(i),"IMEI");
		}

		return IMEI;
	}

	/**
	 * Returns one "name&active&blocked&message" string per Element whose Message is non-empty and
	 * whose Active is exactly "true", for example "X&true&false&Hi".
	 */
	public static ArrayList<String> getTypeFormCDI(String xml) throws ParserConfigurationException, SAXException, IOException {

		ArrayList<String> dataCDI = new ArrayList<String>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList dataNode = doc.getElementsByTagName("Element");

		for(int k = 0; k < dataNode.getLength(); k++){
			Element elementRetorno = (Element)dataNode.item(k);
			String  active ="";
			String message="";
			String name = "";
			String blocked = "";
			// Only direct children are examined, matched by tag name; an empty Name, Active,
			// Blocked or Message element has no first child, so getTextContent throws
			// NullPointerException.
			for(int i = 0; i < elementRetorno.getChildNodes().getLength(); i++){
				Element element = (Element)elementRetorno.getChildNodes().item(i);
				if(element.getTagName().equals("Name")){
					name = (element.getFirstChild().getTextContent());
				}else if(element.getTagName().equals("Active")){
					active = (element.getFirstChild().getTextContent());
				}else if(element.getTagName().equals("Blocked")){
					blocked = (element.getFirstChild().getTextContent());
				}else if(element.getTagName().equals("Message")){
					message = (element.getFirstChild().getTextContent());
				}
			}

				if(!message.isEmpty())
					if(active.equals("true"))
						dataCDI.add(name+"&"+active+"&"+blocked+"&"+message);
		}

		return dataCDI;
	}

	/**
	 * The default factory is not namespace-aware, so the literal qualified name "ns2:Return" is
	 * matched, and a response that uses another prefix yields an empty list.
	 */
	public static ArrayList<String> getReturnCodeNamespace(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<String> codeArray = new ArrayList<String>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList rangeString = doc.getElementsByTagName("ns2:Return");

		for (int i = 0; i < rangeString.getLength(); i++)
		{
			Element range = (Element) rangeString.item(i);
			NodeList findcount = range.getChildNodes();
			for (int j = 0; j < findcount.getLength(); j++) {
				Element childNode = (Element)findcount.item(j);
				String attribute = getCharacterDataFromElement(childNode);
				codeArray.add(attribute);
			}
		}

		return codeArray;
	}

	public static PetitionsListInfo getContingencyToaPetitions(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<ToaPetitionItem> dataToaPetition = new ArrayList<>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		// The first Value in the document must hold the date; it is read before and apart from the
		// ListValue entries.
		NodeList rangeStringValue = doc.getElementsByTagName("Value");
		Element date_node = (Element) rangeStringValue.item(0);
		String date = date_node.getFirstChild().getTextContent().trim();

		NodeList rangeStringListValue = doc.getElementsByTagName("ListValue");
		// Only the first ListValue is used; each of its children is one petition whose Value
		// descendants are read by position 0 to 6.
		if(rangeStringListValue.getLength()>0) {
			Node list_node = rangeStringListValue.item(0);
			NodeList listValue = list_node.getChildNodes();
			for (int i = 0; i < listValue.getLength(); i++) {
				Element property_node = (Element) listValue.item(i);
				NodeList propertyValue = property_node.getElementsByTagName("Value");
				Node apptNode = propertyValue.item(0);
				Node timeNode = propertyValue.item(1);
				Node petitionNode = propertyValue.item(2);
				Node photoNode = propertyValue.item(3);
				Node mobileNode = propertyValue.item(4);
				Node userPhoneNode = propertyValue.item(5);
				Node idDocumentNode = propertyValue.item(6);

				String apptnumber = "";
				String time = "";
				String petition = "";
				String userphone = "";
				String photoid = "";
				String mobile = "";
				String iddocument = "";

				// Missing positions fall back to "" (or "-1" for the photo); the appointment
				// number gets "--0" appended, so "12345" becomes "12345--0".
				apptnumber = apptNode != null ? apptNode.getTextContent().trim().concat("--0") : "";
				time = timeNode != null ? timeNode.getTextContent().trim() : "";
				petition = petitionNode != null ? petitionNode.getTextContent().trim() : "";
				photoid = photoNode != null ? propertyValue.item(3).getTextContent().trim() : "-1";
				mobile = mobileNode != null ? mobileNode.getTextContent().trim() : "";
				userphone = userPhoneNode != null ? userPhoneNode.getTextContent().trim() : "";
				iddocument = idDocumentNode != null ? idDocumentNode.getTextContent().trim() : "";

				// The constructor takes mobile before userphone, in a different order from the
				// reads above, and every item carries the fixed label "Repetido Cliente Producto".
				ToaPetitionItem toaPetitionItem = new ToaPetitionItem(apptnumber, time, petition, mobile, userphone, "Repetido Cliente Producto", photoid, iddocument);
				dataToaPetition.add(toaPetitionItem);
			}
		}

		return new PetitionsListInfo(date,dataToaPetition);
	}

	public static ArrayList<String> getCertification(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<String> dataArray = new ArrayList<String>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList certList = doc.getElementsByTagName("CertifyParameter");
		int cantCert = certList.getLength();
		// The first Return must exist; the text of its children is joined with ";" into the first
		// list entry, and the first child's text alone becomes the return code.
		Node returnList = doc.getElementsByTagName("Return").item(0);
		String returnCodes = "";
		String codRetorno = "";

		for(int i = 0; i < returnList.getChildNodes().getLength(); i++){
			Element element = (Element)returnList.getChildNodes().item(i);

			if(i > 0)
				returnCodes += ";";
			if(i==0)
				codRetorno = getCharacterDataFromElement(element);
			returnCodes += getCharacterDataFromElement(element);
		}
		dataArray.add(returnCodes);
		// Certification rows are added only when the first return code equals "0"; otherwise the
		// list holds just the joined codes.
		if(codRetorno.equals("0")){
			for(int k = 0; k < cantCert; k++){
				NodeList certChildList = certList.item(k).getChildNodes();

				int cantProp = certChildList.getLength();
				String certificacion = "";
				//Recorremos atributos de cada prueba
				for(int j = 0; j < cantProp; j++){
					NodeList childList = certChildList.item(j).getChildNodes();
					int cantNodos = childList.getLength();

					if(j > 0)
						certificacion += ";";

					if(cantNodos == 0)
						certificacion += "--";
					else
						certificacion += childList.item(0).getNodeValue();
				}
				dataArray.add(certificacion);
			}
		}

		return dataArray;
	}

	/**
	 * Boolean.parseBoolean returns true only for "true" in any letter case; an empty first Value
	 * element has no first child and throws NullPointerException.
	 */
	public static boolean getContingencyStatus(String xml) throws ParserConfigurationException, SAXException, IOException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList rangeString = doc.getElementsByTagName("Value");
		Element property = (Element) rangeString.item(0);
		Node firstChild = property.getFirstChild();
		String value = firstChild.getTextContent().trim();

		return Boolean.parseBoolean(value);
	}

	public static ArrayList<ToaPetitionDetails> getContingencyToaPetitionDetails(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<ToaPetitionDetails> toaPetitionDetails = new ArrayList<>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList allNodesList = doc.getElementsByTagName("ListValue");
		Node listValueNode = allNodesList.item(0);
		NodeList allListValues = listValueNode.getChildNodes();

		for (int i = 0; i <allListValues.getLength(); i++){
			// The i-th Name is paired with the i-th Value inside each entry, so every entry needs
			// at least as many Name elements as Value elements.
			NodeList names = ((Element) allListValues.item(i)).getElementsByTagName("Name");
			NodeList values  = ((Element) allListValues.item(i)).getElementsByTagName("Value");

			for (int j = 0; j < values.getLength(); j++){
				// The name gets a trailing ":" and is then URL-decoded as UTF-8, so "Id+Activity"
				// becomes "Id Activity:"; a malformed percent escape throws
				// IllegalArgumentException.
				String name = URLDecoder.decode(String.format(Locale.getDefault(),"%s:", names.item(j).getTextContent().trim()), "UTF-8");
				String value = values.item(j).getTextContent().trim();
				// Values of Id Activity rows get "--0" appended, matching the appointment-number
				// format built in getContingencyToaPetitions.
				if(name.contains("Id Activity"))
					value = value.concat("--0");
				ToaPetitionDetails toaPetitionDetail = new ToaPetitionDetails(name, value);
				toaPetitionDetails.add(toaPetitionDetail);
			}
		}

		return toaPetitionDetails;
	}

	public static ResultClosingFormularyInfo getContingencyClosingFormDataList(String xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);
		NodeList rangeString = doc.getElementsByTagName("Value");
		Element property = (Element) rangeString.item(0);
		Node firstChild = property.getFirstChild();
		String json = firstChild.getTextContent().trim();
		// Every "?" character is removed from the JSON text before Gson maps it onto
		// ResultClosingFormularyInfo.
		json = json.replace("?", "");

		Gson gson = new Gson();
		return gson.fromJson(json, ResultClosingFormularyInfo.class);
	}

	/**
	 * Builds one ManualesData per Resource element; the Id text is turned into an int by
	 * Funciones.stringToInt.
	 */
	public static ArrayList<ManualesData> getListManuales(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<ManualesData> dataArray = new ArrayList<ManualesData>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList rangeStringList = doc.getElementsByTagName("Resource");

		for (int i = 0; i < rangeStringList.getLength(); i++)
		{
			Element manualesList = (Element) rangeStringList.item(i);
			ManualesData man = new ManualesData();
			man.setIdManual(Funciones.stringToInt(getValue(manualesList,"Id")));
			man.setNombreManual(getValue(manualesList,"Name"));
			man.setDateManual(getValue(manualesList,"Date"));
			man.setUrlManual(getValue(manualesList,"Url"));
			dataArray.add(man);
		}
		return dataArray;
	}

	public static ArrayList<Notification> getListNotificaciones(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<Notification> dataArray = new ArrayList<Notification>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList rangeStringList = doc.getElementsByTagName("ultNotificaciones");
		for (int i = 0; i < rangeStringList.getLength(); i++)
		{
			Element notificationList = (Element) rangeStringList.item(i);
			Notification noti = new Notification();
			noti.setIdNotification(getValue(notificationList,"idNotification"));
			noti.setDate(getValue(notificationList, "Date"));
			noti.setUser(getValue(notificationList, "UserCreate"));
			noti.setMessage(getValue(notificationList,"Message"));
			// Only the text "0" marks a notification as unread; any other value, including empty
			// text, marks it as read.
			if(getValue(notificationList,"readed").equals("0")) {
				noti.setRead(false);
			}else{
				noti.setRead(true);
			}
			dataArray.add(noti);
		}
		return dataArray;
	}

	/**
	 * Maps each ForumNode to a DataRespuestaForo from its Description, Datetime and UserForum.
	 */
	public static ArrayList<DataRespuestaForo> getListForumComentarios(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<DataRespuestaForo> dataArray = new ArrayList<DataRespuestaForo>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList rangeStringList = doc.getElementsByTagName("ForumNode");

		for (int i = 0; i < rangeStringList.getLength(); i++)
		{
			Element arrayForumlist = (Element) rangeStringList.item(i);
			DataRespuestaForo resp = new DataRespuestaForo();
			resp.setContenido(getValue(arrayForumlist,"Description"));
			resp.setFechaIngreso(getValue(arrayForumlist,"Datetime"));
			resp.setUsuario(getValue(arrayForumlist,"UserForum"));
			dataArray.add(resp);
		}
		return dataArray;
	}

	/**
	 * Returns a one-element list holding the text of the first OperationCode element.
	 */
	public static ArrayList<String> getReturnCantidadComentarios(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<String> dataReturn1 = new ArrayList<String>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		Element codigofor = (Element)doc.getElementsByTagName("OperationCode").item(0);
		String codResult = getCharacterDataFromElement(codigofor);
		dataReturn1.add(codResult);

		return dataReturn1;
	}

	/**
	 * Maps each ForumNode to a DataForum; IdForum is turned into an int through
	 * Funciones.stringToInt.
	 */
	public static ArrayList<DataForum> getListForum(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<DataForum> dataArray = new ArrayList<DataForum>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList rangeStringLis = doc.getElementsByTagName("ForumNode");
		for (int i = 0; i < rangeStringLis.getLength(); i++)
		{
			Element forumList = (Element) rangeStringLis.item(i);
			DataForum resp = new DataForum();
			resp.setIdForo(Funciones.stringToInt(getValue(forumList,"IdForum")));
			resp.setTitulo(getValue(forumList,"TitleForum"));
			resp.setContenido(getValue(forumList,"Description"));
			resp.setFechaIngreso(getValue(forumList, "Datetime"));
			resp.setUsuario(getValue(forumList, "UserForum"));
			resp.setCantidadResp(getValue(forumList, "CountAnswerForum"));
			resp.setFchUltimaResp(getValue(forumList, "DateLastAnswerForum"));
			dataArray.add(resp);
		}
		return dataArray;
	}

	public static ArrayList<MapMarker> getMapMarkers(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<MapMarker> dataArray = new ArrayList<MapMarker>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList markerList = doc.getElementsByTagName("Markers");
		Node markers = markerList.item(0);
		// The children of the first Markers element are the markers, and each marker's children
		// are read by position: latitude 0, longitude 1, optional text 2 and optional type 3.
		NodeList listMarkers = markers.getChildNodes();

		for(int t = 0; t<listMarkers.getLength(); t++){
			NodeList markerAttributes = listMarkers.item(t).getChildNodes();

			String latitude = getCharacterDataFromElement((Element)markerAttributes.item(0));
			String longitude = getCharacterDataFromElement((Element)markerAttributes.item(1));

			Element eleTextMarker =(Element)markerAttributes.item(2);
			String textMarker = "";
			// item returns null past the end of the list, so a marker with only two children gets
			// empty text and type.
			if(eleTextMarker != null)
				textMarker = getCharacterDataFromElement(eleTextMarker);

			Element eleTypeMarker =(Element)markerAttributes.item(3);
			String typeMarker = "";
			if(eleTypeMarker != null)
				typeMarker = getCharacterDataFromElement(eleTypeMarker);

			// Double.parseDouble throws NumberFormatException when latitude or longitude is empty
			// or not numeric.
			MapMarker marker = new MapMarker(Double.parseDouble(latitude),Double.parseDouble(longitude),textMarker,typeMarker);

			dataArray.add(marker);

		}

		//Status
		Node status = doc.getElementsByTagName("Return").item(0);
		NodeList listStatus = status.getChildNodes();

		for(int j = 0; j<listStatus.getLength(); j++){
			NodeList statusAttributes = listStatus.item(j).getChildNodes();
		}

		return dataArray;
	}
	
	/**
	 * Collects the values of properties named DENTRO_CERCO and CADUCADO (any letter case) in
	 * document order, so list positions follow the server's order and a missing property shortens
	 * the list.
	 */
	public static ArrayList<String> getMeuCustomerCercoStatus(String xml, Context context) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<String> dataArray = new ArrayList<String>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		Element data = (Element)doc.getElementsByTagName("Data").item(0);
		NodeList children = data.getChildNodes();
		for(int i =0;i<children.getLength();i++)
		{
			Element child=(Element) children.item(i);
			String nameChild=getValue(child, "Name");
			String valueChild=getValue(child, "Value");
			if(nameChild.equalsIgnoreCase("DENTRO_CERCO")){
				dataArray.add(valueChild);
			}
			if(nameChild.equalsIgnoreCase("CADUCADO")){
				dataArray.add(valueChild);
			}
		}
		return dataArray;
	}

	public static ArrayList<MapMarker> getMapMarkersFFTX(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<MapMarker> dataArray = new ArrayList<MapMarker>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		// Each Node is read by fixed child position: index 12 gives latitud, 11 longitud, 1 the id
		// and 3 the text, so every Node needs at least 13 child elements.
		NodeList markerList = doc.getElementsByTagName("Node");
		for(int i = 0; i < markerList.getLength(); i++){
			NodeList childList = markerList.item(i).getChildNodes();
			// Decimal commas become dots before parsing, so "-33,45" turns into "-33.45".
			String latitud = getCharacterDataFromElement((Element)childList.item(12)).replace(",",".");
			String longitud = getCharacterDataFromElement((Element)childList.item(11)).replace(",",".");
			String id = getCharacterDataFromElement((Element)childList.item(1));
			String textMarker = getCharacterDataFromElement((Element)childList.item(3));
			// typeMarker holds "latitud;longitud", the same key that getIdMarkersFFTX builds, so a
			// marker can later be traced back to its ids.
			String typeMarker =latitud+";"+longitud;
			// Nodes with either coordinate empty are skipped rather than failing in parseDouble.
			if(!(latitud.isEmpty()) && !(longitud.isEmpty())){
				MapMarker marker = new MapMarker(Double.parseDouble(latitud),Double.parseDouble(longitud),id,textMarker,typeMarker);
				dataArray.add(marker);

			}

		}

		return dataArray;
	}

	public static ArrayList<String> getInfoMarkers(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<MapMarker> dataArray = new ArrayList<MapMarker>();
		ArrayList<String> infoMarker = new ArrayList<String>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		Node markerList = doc.getElementsByTagName("Marker").item(0);
		NodeList childList = markerList.getChildNodes();

		NodeList markerTypeList = doc.getElementsByTagName("DataMarkerType");
		// Each DataMarkerType is read by position: index 0 empresa, 1 estado, 2 tipo, 3 direccion
		// and 4 telefono, and the output order puts tipo last.
		for(int k = 0; k < markerTypeList.getLength(); k++){
			NodeList typeList = markerTypeList.item(k).getChildNodes();
			String empresa = getCharacterDataFromElement((Element)typeList.item(0));
			String estado = getCharacterDataFromElement((Element)typeList.item(1));
			// An estado of exactly one space is shown as "- ".
			if(estado.equalsIgnoreCase(" "))
				estado = "- ";
			String direccion = getCharacterDataFromElement((Element)typeList.item(3));
			String telefono = getCharacterDataFromElement((Element)typeList.item(4));
			String tipo = getCharacterDataFromElement((Element)typeList.item(2));

			Log.w("getInfoMarkers", empresa+";"+estado+";"+direccion+"-"+telefono+";"+tipo);

			// The result is "empresa;estado;direccion- telefono;tipo"; the dash separates address
			// and phone inside one field, so splitting on ";" gives four parts.
			String markerInfo = empresa+";"+estado+";"+direccion+"- "+telefono+";"+tipo;
			infoMarker.add(markerInfo);
		}
		return infoMarker;
	}

	public static ArrayList<String> setLocation(String xml) throws ParserConfigurationException, SAXException, IOException {

		ArrayList<String> dataArray = new ArrayList<String>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		// Walks a fixed path of children from the document's first child (indexes 0, 0, 0, 1, 0,
		// 0, 0 below the root), so any added wrapper, comment or whitespace node changes the
		// target.
		Node markerList = doc.getChildNodes().item(0);
		markerList = markerList.getChildNodes().item(0);
		markerList = markerList.getChildNodes().item(0);
		markerList = markerList.getChildNodes().item(0);
		markerList = markerList.getChildNodes().item(1);
		markerList = markerList.getChildNodes().item(0);
		markerList = markerList.getChildNodes().item(0);
		markerList = markerList.getChildNodes().item(0);

		NodeList listOfMarkers = markerList.getChildNodes();

		for(int i = 0; i < listOfMarkers.getLength(); i++)
		{
			Node marker = listOfMarkers.item(i);
			// Each child of the target node contributes the value of its own first child node,
			// which for a text node is its text.
			String DescripcionChild = marker.getChildNodes().item(0).getNodeValue();
			dataArray.add(DescripcionChild);
		}

		return dataArray;
	}

	/**
	 * Returns up to four lists, each starting with a label (CLASSIFICATION, AFFECTATION, ELEMENT,
	 * TYPE) and followed by the element texts; empty categories are left out, so callers must
	 * identify a list by its first entry, not by its index.
	 */
	public static ArrayList<ArrayList<String>> getDamage(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<ArrayList<String>> returnArray = new ArrayList<ArrayList<String>>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);


		NodeList rangeStringTipo = doc.getElementsByTagName("TypeDamage");
		NodeList rangeStringClas = doc.getElementsByTagName("Classification");
		NodeList rangeStringElem = doc.getElementsByTagName("Element");
		NodeList rangeStringAfec = doc.getElementsByTagName("Affectation");

		if(rangeStringClas != null)
			if(rangeStringClas.getLength() > 0){
				ArrayList<String> arrayC = new ArrayList<String>();
				arrayC.add("CLASSIFICATION");
				for (int i = 0; i < rangeStringClas.getLength(); i++)
				{
					Element clasElement = (Element) rangeStringClas.item(i);
					String attribute = getCharacterDataFromElement(clasElement);
					arrayC.add(attribute);
				}
				returnArray.add(arrayC);
			}

		if(rangeStringAfec != null)
			if(rangeStringAfec.getLength() > 0){
				ArrayList<String> arrayC = new ArrayList<String>();
				arrayC.add("AFFECTATION");
				for (int i = 0; i < rangeStringAfec.getLength(); i++)
				{
					Element afecElement = (Element) rangeStringAfec.item(i);
					String attribute = getCharacterDataFromElement(afecElement);
					arrayC.add(attribute);
				}
				returnArray.add(arrayC);
			}

		if(rangeStringElem != null)
			if(rangeStringElem.getLength() > 0){
				ArrayList<String> arrayC = new ArrayList<String>();
				arrayC.add("ELEMENT");
				for (int i = 0; i < rangeStringElem.getLength(); i++)
				{
					Element elemElement = (Element) rangeStringElem.item(i);
					String attribute = getCharacterDataFromElement(elemElement);
					arrayC.add(attribute);
				}
				returnArray.add(arrayC);
			}


		// TYPE comes last in the result even though TypeDamage is looked up first.
		if(rangeStringTipo != null)
			if(rangeStringTipo.getLength() > 0){
				ArrayList<String> arrayC = new ArrayList<String>();
				arrayC.add("TYPE");

				for (int i = 0; i < rangeStringTipo.getLength(); i++)
				{
					Element tipoElement = (Element) rangeStringTipo.item(i);
					String attribute = getCharacterDataFromElement(tipoElement);
					arrayC.add(attribute);
				}

				returnArray.add(arrayC);
			}

		return returnArray;
	}


	public static String getInfoMarkersFFTX(String xml, String desc) throws ParserConfigurationException, SAXException, IOException {
		String infoMarker = new String();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		// Only the children of the first Node are scanned; each child's own children are read by
		// position, and index 0 is compared with desc.
		Node markerList = doc.getElementsByTagName("Node").item(0);
		NodeList childListType = markerList.getChildNodes();

		for(int i = 0; i < childListType.getLength(); i++){

			NodeList typeList = childListType.item(i).getChildNodes();
			String descripcionMarker = getCharacterDataFromElement((Element)typeList.item(0));
			if(descripcionMarker.equals(desc)){
				// Ten fields at indexes 0 to 9 are joined with ";", each passed through
				// getCampoMarkerFFTX so empty text reads "no tiene"; direccion2 (index 2) comes
				// before direccion (index 3).
				String empresa = getCampoMarkerFFTX(getCharacterDataFromElement((Element)typeList.item(0)));
				String estado = getCampoMarkerFFTX(getCharacterDataFromElement((Element)typeList.item(1)));
				String direccion2 = getCampoMarkerFFTX(getCharacterDataFromElement((Element)typeList.item(2)));
				String direccion = getCampoMarkerFFTX(getCharacterDataFromElement((Element)typeList.item(3)));
				String telefono = getCampoMarkerFFTX(getCharacterDataFromElement((Element)typeList.item(4)));
				String tipo = getCampoMarkerFFTX(getCharacterDataFromElement((Element)typeList.item(5)));
				String departamento = getCampoMarkerFFTX(getCharacterDataFromElement((Element)typeList.item(6)));
				String cable = getCampoMarkerFFTX(getCharacterDataFromElement((Element)typeList.item(7)));
				String ciudad = getCampoMarkerFFTX(getCharacterDataFromElement((Element)typeList.item(8)));
				String isla_region = getCampoMarkerFFTX(getCharacterDataFromElement((Element)typeList.item(9)));

				// A later match overwrites an earlier one, so the last matching child wins, and ""
				// is returned when nothing matches.
				infoMarker = empresa+";"+estado+";"+direccion2+";"+direccion+";"+telefono+";"+tipo+";"+departamento+";"+cable+";"+ciudad+";"+isla_region;
			}
		}
		return infoMarker;
	}



	public static ArrayList<String> getIdMarkersFFTX(String xml, String idRecibido) throws ParserConfigurationException, SAXException, IOException {

		ArrayList<String> marker = new ArrayList<String>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList nodeList = doc.getElementsByTagName("Node");

		for (int i = 0; i < nodeList.getLength(); i++)
		{
			NodeList childList = nodeList.item(i).getChildNodes();
			String latitud = getCharacterDataFromElement((Element)childList.item(12)).replace(",",".");
			String longitud = getCharacterDataFromElement((Element)childList.item(11)).replace(",",".");
			// The key is built exactly as typeMarker in getMapMarkersFFTX, comma replacement
			// included, so "-33,45" and "-70,6" give "-33.45;-70.6".
			String coordinatesKey = (latitud+";"+longitud);
			if(coordinatesKey.equals(idRecibido)) {
				// Every Node at those coordinates contributes its id, so markers that share a
				// position return several ids.
				String id = getCampoMarkerFFTX(getCharacterDataFromElement((Element)childList.item(1)));
				marker.add(id);
			}
		}
		return marker;
	}

	public static Formulario getForm(String xml) throws ParserConfigurationException, SAXException, IOException {
		Formulario formulario = new Formulario();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		// The first Return must have at least two children, each with a text first child: the
		// code, which must parse as an int, and the description.
		Node returnList = doc.getElementsByTagName("Return").item(0);
		NodeList nodeList = returnList.getChildNodes();

		NodeList elements = doc.getElementsByTagName("Element");

		// Each header tag, from OperationCode through NombreTecnico, must exist, or
		// getCharacterDataFromElement receives null and throws NullPointerException.
		Element operationCode = (Element)doc.getElementsByTagName("OperationCode").item(0);
		String code = getCharacterDataFromElement(operationCode);
		formulario.setOperationCode(code);

		Element operationId = (Element)doc.getElementsByTagName("OperationId").item(0);
		String operationID = getCharacterDataFromElement(operationId);
		formulario.setOperationId(operationID);

		Element dateTime = (Element)doc.getElementsByTagName("DateTime").item(0);
		String date = getCharacterDataFromElement(dateTime);
		formulario.setDateTime(date);

		Element idUser = (Element)doc.getElementsByTagName("IdUser").item(0);
		String userID = getCharacterDataFromElement(idUser);
		formulario.setIdUser(userID);

		Element imei = (Element)doc.getElementsByTagName("IMEI").item(0);
		String IMEI = getCharacterDataFromElement(imei);
		formulario.setIMEI(IMEI);

		Element imsi = (Element)doc.getElementsByTagName("IMSI").item(0);
		String IMSI = getCharacterDataFromElement(imsi);
		formulario.setIMSI(IMSI);

		Element telefono = (Element)doc.getElementsByTagName("Telefono").item(0);
		String phone = getCharacterDataFromElement(telefono);
		formulario.setTelefono(phone);

		Element television = (Element)doc.getElementsByTagName("Television").item(0);
		String tv = getCharacterDataFromElement(television);
		formulario.setTelevision(tv);

		Element internet = (Element)doc.getElementsByTagName("BandaAncha").item(0);
		String internetData = getCharacterDataFromElement(internet);
		formulario.setBandaAncha(internetData);

		Element nombreTecnico = (Element)doc.getElementsByTagName("NombreTecnico").item(0);
		String nameTech = getCharacterDataFromElement(nombreTecnico);
		formulario.setNombreTecnico(nameTech);

		String returnCode = "";
		String returnDesc = "";
		String value = "";


		returnCode = nodeList.item(0).getChildNodes().item(0).getNodeValue();
		formulario.setReturnCode(Integer.parseInt(returnCode));


		returnDesc = nodeList.item(1).getChildNodes().item(0).getNodeValue();
		formulario.setReturnDescription(returnDesc);

		// Form elements are parsed only when the return code is 0; otherwise the Formulario
		// carries only its header and return data.
		if(formulario.getReturnCode() == 0){
			ArrayList<ElementFormulario> listElements = new ArrayList<ElementFormulario>();
			for(int a = 0; a < elements.getLength(); a++){
				ElementFormulario formElement = new ElementFormulario();
				Element elementItem = (Element)elements.item(a);

				// getValue takes the first descendant with each name, so an element lacking its
				// own Value would report the first Value found inside its Parameters.
				String id = getValue(elementItem, "Id");
				formElement.setId(id);

				String type = getValue(elementItem, "Type");
				formElement.setType(type);

				value = getValue(elementItem, "Value");
				formElement.setValue(value);

				NodeList parameters = elementItem.getElementsByTagName("Parameters");

				ArrayList<ParametrosFormulario> paramList = new ArrayList<ParametrosFormulario>();

				for(int i = 0; i < parameters.getLength(); i++) {
					ParametrosFormulario paramForm = new ParametrosFormulario();
					Element paramElement = (Element) parameters.item(i);

					String attribute = getValue(paramElement, "Attribute");
					paramForm.setAtributo(attribute);

					String typeInput = getValue(paramElement, "typeInput");
					paramForm.setTypeInput(typeInput);

					String typeDataInput = getValue(paramElement, "typeDataInput");
					paramForm.setTypeDataInput(typeDataInput);

					String enabled = getValue(paramElement, "Enabled");
					paramForm.setEnabled(enabled);

					String required = getValue(paramElement, "Required");
					paramForm.setRequired(required);

					String cantMax = getValue(paramElement, "CantMax");
					paramForm.setMax(cantMax);



					// TIF data nests as formularioTIF, then formularioTIFElement, FailureElement
					// and AccessoryElement, building TifElementos, TifFalla and TifAccessorio at
					// each level; the elements list is set only when at least one formularioTIF
					// exists.
					NodeList elementTiffList =  paramElement.getElementsByTagName("formularioTIF");
					if(elementTiffList.getLength() >0) {
						ArrayList<TifElementos> tifListaElementos =new ArrayList<>();
						for (int u = 0; u < elementTiffList.getLength(); u++) {
							TifElementos tifElementos;
							Element elementoTif = (Element) elementTiffList.item(u);
							NodeList elemTif = elementoTif.getElementsByTagName("formularioTIFElement");
							for (int g = 0; g < elemTif.getLength(); g++) {
								tifElementos = new TifElementos() ;
								Element elementoTifEl = (Element) elemTif.item(g);
								String elementTif = getValue(elementoTifEl, "ElementTif");
								tifElementos.setElemento(elementTif);
								NodeList elemListFailure = elementoTifEl.getElementsByTagName("FailureElement");
								ArrayList<TifFalla> tifListaFalla =new ArrayList<>();


								for(int i2=0; i2< elemListFailure.getLength(); i2++)
								{
									TifFalla tifFallla = new TifFalla() ;

									Element elmFailure = (Element) elemListFailure.item(i2);
									String failure = getValue(elmFailure, "Failure");
									tifFallla.setNomFalla(failure);
									NodeList elementAccesorList = elmFailure.getElementsByTagName("AccessoryElement");
									ArrayList<TifAccessorio> accesoriosList =new ArrayList<>();

									for (int i3 = 0; i3< elementAccesorList.getLength();i3++) {
										TifAccessorio accesorio =new TifAccessorio();
										Element elementAccesory = (Element) elementAccesorList.item(i3);
										String accesoryID = getValue(elementAccesory, "IdAccessory");
										String accesoryName = getValue(elementAccesory, "Accessory");
										String accesoryPhoto = getValue(elementAccesory, "Photo");
										accesorio.setIdAccessorio(accesoryID);
										accesorio.setNomAccessorio(accesoryName);
										accesorio.setPhotoAccessorio(accesoryPhoto);
										accesoriosList.add(accesorio);
									}

									tifFallla.setAccesorios(accesoriosList);
									tifListaFalla.add(tifFallla);
								}
								tifElementos.setFallas(tifListaFalla);
								tifListaElementos.add(tifElementos);
							}
						}
						paramForm.setElements(tifListaElementos);
					}

					// For a DecosSerie parameter of a DigitalTelevision element, each SeriesDecos
					// holds three children in order (label, decoder series, card series), and each
					// of them needs text or getFirstChild returns null; the parameter's value is
					// blanked.
					if((formElement.getType().compareTo("DigitalTelevision") == 0) && (paramForm.getAtributo().compareTo("DecosSerie") == 0) ){
						NodeList decos = paramElement.getElementsByTagName("SeriesDecos");
						ArrayList<Deco> serieDecos = new ArrayList<Deco>();
						for(int j = 0; j < decos.getLength(); j++){
							Deco seriesDeco = new Deco();

							seriesDeco.setLabel(decos.item(j).getChildNodes().item(0).getFirstChild().getTextContent());
							seriesDeco.setSerieDeco(decos.item(j).getChildNodes().item(1).getFirstChild().getTextContent());
							seriesDeco.setSerieTarjeta(decos.item(j).getChildNodes().item(2).getFirstChild().getTextContent());
							serieDecos.add(seriesDeco);
						}

						paramForm.setDecos(serieDecos);
						paramForm.setValue("");
						paramList.add(paramForm);

					}else{
						paramForm.setDecos(null);

						// A FotoCarnet parameter gets an empty value; every other parameter takes
						// its first Value descendant.
						if(paramForm.getAtributo().compareTo("FotoCarnet") == 0)
							paramForm.setValue("");
						else{
							value = getValue(paramElement, "Value");
							paramForm.setValue(value);
						}
						paramList.add(paramForm);
					}

				}//end for de parameters
				formElement.setParameters(paramList);
				listElements.add(formElement);
			}//end for de elements
			formulario.setElements(listElements);
		}

		return formulario;
	}

	public static Formulario getFormSaved(String xml) throws ParserConfigurationException, SAXException, IOException {
		Formulario formulario = new Formulario();
		// One empty retiros list is created once and handed to every parameter, so all parameters
		// share that same list object.
		ArrayList<Retiros> retiros = new ArrayList<Retiros>();
		ArrayList<MATERIAL_> materiales = new ArrayList<MATERIAL_>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		Node returnList = doc.getElementsByTagName("Return").item(0);
		NodeList nodeList = returnList.getChildNodes();

		NodeList elements = doc.getElementsByTagName("Element");

		// IngresarSerial entries from the whole document are matched against each parameter by
		// name to fill its materials.
		NodeList materialList = doc.getElementsByTagName("IngresarSerial");

		Element operationCode = (Element)doc.getElementsByTagName("OperationCode").item(0);
		String code = getCharacterDataFromElement(operationCode);
		formulario.setOperationCode(code);

		Element operationId = (Element)doc.getElementsByTagName("OperationId").item(0);
		String operationID = getCharacterDataFromElement(operationId);
		formulario.setOperationId(operationID);

		Element dateTime = (Element)doc.getElementsByTagName("DateTime").item(0);
		String date = getCharacterDataFromElement(dateTime);
		formulario.setDateTime(date);

		Element idUser = (Element)doc.getElementsByTagName("IdUser").item(0);
		String userID = getCharacterDataFromElement(idUser);
		formulario.setIdUser(userID);

		Element imei = (Element)doc.getElementsByTagName("IMEI").item(0);
		String IMEI = getCharacterDataFromElement(imei);
		formulario.setIMEI(IMEI);

		Element imsi = (Element)doc.getElementsByTagName("IMSI").item(0);
		String IMSI = getCharacterDataFromElement(imsi);
		formulario.setIMSI(IMSI);

		Element telefono = (Element)doc.getElementsByTagName("Telefono").item(0);
		String phone = getCharacterDataFromElement(telefono);
		formulario.setTelefono(phone);

		Element television = (Element)doc.getElementsByTagName("Television").item(0);
		String tv = getCharacterDataFromElement(television);
		formulario.setTelevision(tv);

		Element internet = (Element)doc.getElementsByTagName("BandaAncha").item(0);
		String internetData = getCharacterDataFromElement(internet);
		formulario.setBandaAncha(internetData);

		Element nombreTecnico = (Element)doc.getElementsByTagName("NombreTecnico").item(0);
		String nameTech = getCharacterDataFromElement(nombreTecnico);
		formulario.setNombreTecnico(nameTech);

		String returnCode = "";
		String returnDesc = "";
		String value = "";


		returnCode = nodeList.item(0).getChildNodes().item(0).getNodeValue();
		formulario.setReturnCode(Integer.parseInt(returnCode));


		returnDesc = nodeList.item(1).getChildNodes().item(0).getNodeValue();
		formulario.setReturnDescription(returnDesc);

		if(formulario.getReturnCode() == 0){
			ArrayList<ElementFormulario> listElements = new ArrayList<ElementFormulario>();
			for(int a = 0; a < elements.getLength(); a++){
				ElementFormulario formElement = new ElementFormulario();
				Element elementItem = (Element)elements.item(a);

				String id = getValue(elementItem, "Id");
				formElement.setId(id);

				String type = getValue(elementItem, "Type");
				formElement.setType(type);

				value = getValue(elementItem, "Value");
				formElement.setValue(value);

				NodeList parameters = elementItem.getElementsByTagName("Parameters");

				ArrayList<ParametrosFormulario> paramList = new ArrayList<ParametrosFormulario>();

				for(int i = 0; i < parameters.getLength(); i++) {
					ParametrosFormulario paramForm = new ParametrosFormulario();
					Element paramElement = (Element) parameters.item(i);
					NodeList valueNodeList = paramElement.getElementsByTagName("Value");
					NodeList obsNodeList = paramElement.getElementsByTagName("Observation");

					String attribute = getValue(paramElement, "Attribute");
					paramForm.setAtributo(attribute);

					String typeInput = getValue(paramElement, "typeInput");
					paramForm.setTypeInput(typeInput);

					// Observation is set only when present, leaving the ParametrosFormulario
					// default otherwise.
					if(obsNodeList.getLength()>0){
						String obs = getValue(paramElement,"Observation");
						paramForm.setObs(obs);
					}

					String typeDataInput = getValue(paramElement, "typeDataInput");
					paramForm.setTypeDataInput(typeDataInput);

					// A parameter with no Value descendant gets "0" instead of an empty string.
					if(valueNodeList.getLength()>0){
						value = getValue(paramElement, "Value");
						paramForm.setValue(value);
					}else{
						paramForm.setValue("0");
					}


					String enabled = getValue(paramElement, "Enabled");
					paramForm.setEnabled(enabled);

					String required = getValue(paramElement, "Required");
					paramForm.setRequired(required);

					String cantMax = getValue(paramElement, "CantMax");
					paramForm.setMax(cantMax);

					// The materials list is rebuilt for each parameter, so materials from one
					// parameter do not carry over into the next.
					materiales = new ArrayList<MATERIAL_>();
					for(int j = 0; j < materialList.getLength(); j ++) {
						NodeList serialNodes = materialList.item(j).getChildNodes();
						if(serialNodes.getLength()>0) {

							for (int k = 0; k < serialNodes.getLength(); k++) {
								MATERIAL_ material = new MATERIAL_();
								Node serialNode = serialNodes.item(k);
								NodeList serialChildren = serialNode.getChildNodes();
								// Inside each serial group, the child at index 0 is skipped; every
								// later child is read as a pair of name and serial, and it matches
								// when the name equals the parameter's attribute in any letter
								// case.
								for (int l = 1; l < serialChildren.getLength(); l++) {
									NodeList identificationNodes = serialNode.getChildNodes();
									NodeList identificationFields = identificationNodes.item(l).getChildNodes();
									if (identificationFields.item(0).getFirstChild().getTextContent().equalsIgnoreCase(paramForm.getAtributo())) {
										String name = identificationFields.item(0).getFirstChild().getTextContent();
										String serie = identificationFields.item(1).getFirstChild().getTextContent();
										// Series from matching entries in the same serial group
										// accumulate on one MATERIAL_ object, tagged with the form
										// element's type.
										material.setName(name);
										material.setType(formElement.getType());
										material.addSerie(serie);
										materiales.add(material);
									}
								}

							}
							// The materials are assigned once per IngresarSerial, so the last
							// IngresarSerial decides the result, and an empty last one sets the
							// materials to null.
							paramForm.setMaterials(materiales);
						}else{
							paramForm.setMaterials(null);
						}
					}

					// Decoder series are read as in getForm, but here the parameter keeps the
					// Value (or "0") read above instead of being blanked.
					if((formElement.getType().compareTo("DigitalTelevision") == 0) && (paramForm.getAtributo().compareTo("DecosSerie") == 0) ){
						NodeList decos = paramElement.getElementsByTagName("SeriesDecos");
						ArrayList<Deco> serieDecos = new ArrayList<Deco>();
						for(int j = 0; j < decos.getLength(); j++){
							Deco seriesDeco = new Deco();
							seriesDeco.setLabel(decos.item(j).getChildNodes().item(0).getFirstChild().getTextContent());
							seriesDeco.setSerieDeco(decos.item(j).getChildNodes().item(1).getFirstChild().getTextContent());
							seriesDeco.setSerieTarjeta(decos.item(j).getChildNodes().item(2).getFirstChild().getTextContent());
							serieDecos.add(seriesDeco);
						}

						paramForm.setDecos(serieDecos);


					}else{
						paramForm.setDecos(null);

					}

					//Cargar Retiros
					paramForm.setRetiros(retiros);

					paramList.add(paramForm);

				}//end for de parameters
				formElement.setParameters(paramList);
				listElements.add(formElement);
			}//end for de elements
			formulario.setElements(listElements);
		}

		return formulario;
	}

	/**
	 * Builds a positional list: code, description, a count of removal ids, the ids, then clave,
	 * fecha and fono; when the code is "0" it continues with IdFact, IdRemove, OperationCode,
	 * OperationId, DateTime, IdUser, IMEI and IMSI.
	 */
	public static ArrayList<String> getReturnCodeForm(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<String> retorno = new ArrayList<String>();
		ArrayList<String> idsRetiro = new ArrayList<String>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		Node returnArray = doc.getElementsByTagName("Return").item(0);
		NodeList returnValues = returnArray.getChildNodes();

		NodeList elements = doc.getElementsByTagName("Element");

		NodeList elementswRetiros = null;
		if(elements.getLength() > 0){
			Node elementoRetiros = elements.item(0);
			NodeList childElement = elementoRetiros.getChildNodes();
			// The fourth child (index 3) of the first Element is taken as the list of removals,
			// and only when that Element has at least four children.
			if(childElement.getLength() >= 4){
				Node listRetiros = childElement.item(3);
				elementswRetiros = listRetiros.getChildNodes();
			}
		}

		String codRetorno = returnValues.item(0).getChildNodes().item(0).getNodeValue();
		retorno.add(codRetorno);

		String descRetorno = returnValues.item(1).getChildNodes().item(0).getNodeValue();
		retorno.add(descRetorno);

		// Without that list only "0" is added as the count and the clave, fecha and fono entries
		// are left out, so code "0" with no removals gives [code, desc, "0", IdFact, ...].
		if(elementswRetiros == null){
			retorno.add("0");
		}else{
			for(int i = 0; i<elementswRetiros.getLength(); i++){
				String idretiro = elementswRetiros.item(i).getChildNodes().item(0).getNodeValue();
				idsRetiro.add(idretiro);
			}

			// The count at index 2 tells callers how many ids follow; for example two ids give
			// [code, desc, "2", id1, id2, clave, fecha, fono, ...].
			retorno.add(String.valueOf(idsRetiro.size()));

			retorno.addAll(idsRetiro);

			Element d = (Element)doc.getElementsByTagName("clave").item(0);
			String clave = getCharacterDataFromElement(d);
			retorno.add(clave);
			d = (Element)doc.getElementsByTagName("fecha").item(0);
			String fecha = getCharacterDataFromElement(d);
			retorno.add(fecha);
			d = (Element)doc.getElementsByTagName("fono").item(0);
			String fono = getCharacterDataFromElement(d);
			retorno.add(fono);

		}
		// These tags are read only on success, and each must exist or getCharacterDataFromElement
		// throws NullPointerException.
		if(retorno.get(0).equals("0")){
			Element d = (Element)doc.getElementsByTagName("IdFact").item(0);
			String IdFact = getCharacterDataFromElement(d);
			retorno.add(IdFact);
			d = (Element)doc.getElementsByTagName("IdRemove").item(0);
			String IdRemove = getCharacterDataFromElement(d);
			retorno.add(IdRemove);

			d = (Element)doc.getElementsByTagName("OperationCode").item(0);
			String OperationCode = getCharacterDataFromElement(d);
			retorno.add(OperationCode);
			d = (Element)doc.getElementsByTagName("OperationId").item(0);
			String OperationId = getCharacterDataFromElement(d);
			retorno.add(OperationId);
			d = (Element)doc.getElementsByTagName("DateTime").item(0);
			String DateTime = getCharacterDataFromElement(d);
			retorno.add(DateTime);
			d = (Element)doc.getElementsByTagName("IdUser").item(0);
			String IdUser = getCharacterDataFromElement(d);
			retorno.add(IdUser);


			d = (Element)doc.getElementsByTagName("IMEI").item(0);
			String IMEI = getCharacterDataFromElement(d);
			retorno.add(IMEI);
			d = (Element)doc.getElementsByTagName("IMSI").item(0);
			String IMSI = getCharacterDataFromElement(d);
			retorno.add(IMSI);

		}

		return retorno;
	}

	/**
	 * Returns [code, description, IdFact]; IdFact must be present even when the code reports an
	 * error.
	 */
	public static ArrayList<String> getReturnCodeForm2(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<String> retorno = new ArrayList<String>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		Node returnArray = doc.getElementsByTagName("Return").item(0);
		NodeList returnValues = returnArray.getChildNodes();

		String codRetorno = returnValues.item(0).getChildNodes().item(0).getNodeValue();
		retorno.add(codRetorno);

		String descRetorno = returnValues.item(1).getChildNodes().item(0).getNodeValue();
		retorno.add(descRetorno);

		Element d = (Element)doc.getElementsByTagName("IdFact").item(0);
		String idFact = getCharacterDataFromElement(d);
		retorno.add(idFact);

		return retorno;
	}

	public static ArrayList<String> getCTODetailFFTX(String xml, String id) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<String> infoMarker = new ArrayList<String>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList markerList = doc.getElementsByTagName("Node");
		for(int i = 0; i < markerList.getLength(); i++){

			NodeList childListType = markerList.item(i).getChildNodes();
			// The Node whose child at index 1 equals id is expanded into twelve fields, so each
			// Node needs at least 19 children, because index 18 is read.
			String idCto = getCharacterDataFromElement((Element)childListType.item(1));
			if(idCto.equals(id)){
				String cid = getCampoMarkerFFTX(getCharacterDataFromElement((Element)childListType.item(2)));
				String tag = getCampoMarkerFFTX(getCharacterDataFromElement((Element)childListType.item(3)));
				// The fields come from mixed child indexes: 2, 3, 18, 5, 17, 6, 13, 14, 15, 16, 9
				// and 10, in output order; the output entry named latitud comes from index 18 and
				// longitud from index 6.
				String latitud = getCampoMarkerFFTX(getCharacterDataFromElement((Element)childListType.item(18)));
				String cto = getCampoMarkerFFTX(getCharacterDataFromElement((Element)childListType.item(5)));
				String fechaMantenimiento = getCampoMarkerFFTX(getCharacterDataFromElement((Element)childListType.item(17)));
				String longitud = getCampoMarkerFFTX(getCharacterDataFromElement((Element)childListType.item(6)));
				String mdu = getCampoMarkerFFTX(getCharacterDataFromElement((Element)childListType.item(13)));
				String mindu = getCampoMarkerFFTX(getCharacterDataFromElement((Element)childListType.item(14)));
				String cantOnt = getCampoMarkerFFTX(getCharacterDataFromElement((Element)childListType.item(15)));
				String sitioHuaweiNokia = getCampoMarkerFFTX(getCharacterDataFromElement((Element)childListType.item(16)));
				String tipoCabina = getCampoMarkerFFTX(getCharacterDataFromElement((Element)childListType.item(9)));
				String estadoRegistroActivo = getCampoMarkerFFTX(getCharacterDataFromElement((Element)childListType.item(10)));

				// Each matching Node appends twelve entries in this order, with empty text shown
				// as "no tiene", so a second match starts at index 12.
				infoMarker.add(cid);
				infoMarker.add(tag);
				infoMarker.add(latitud);
				infoMarker.add(cto);
				infoMarker.add(fechaMantenimiento);
				infoMarker.add(longitud);
				infoMarker.add(mdu);
				infoMarker.add(mindu);
				infoMarker.add(cantOnt);
				infoMarker.add(sitioHuaweiNokia);
				infoMarker.add(tipoCabina);
				infoMarker.add(estadoRegistroActivo);
			}
		}
		return infoMarker;
	}

	/**
	 * Replaces empty text with the placeholder "no tiene"; callers pass text from
	 * getCharacterDataFromElement, which gives "" rather than null for empty elements.
	 */
	private static String getCampoMarkerFFTX(String valor){
		if(valor.equals(""))
			return "no tiene";
		else
			return valor;
	}

	/**
	 * Returns a one-element list with the text of the first blockForumDate element.
	 */
	public static ArrayList<String> getReturnForumDate(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<String> dataReturn = new ArrayList<String>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		Element codigofor = (Element)doc.getElementsByTagName("blockForumDate").item(0);
		String codResult = getCharacterDataFromElement(codigofor);
		dataReturn.add(codResult);

		return dataReturn;
	}

	/**
	 * Returns a one-element list with the text of the first blockForumWrite element.
	 */
	public static ArrayList<String> getReturnBlockForumWrite(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<String> dataReturn = new ArrayList<String>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		Element codigofor = (Element)doc.getElementsByTagName("blockForumWrite").item(0);
		String codResult = getCharacterDataFromElement(codigofor);
		dataReturn.add(codResult);

		return dataReturn;
	}

	/**
	 * Returns a one-element list with the text of the first blockForumResponse element.
	 */
	public static ArrayList<String> getReturnBlockForumResponse(String xml) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<String> dataReturn = new ArrayList<String>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		Element codigofor = (Element)doc.getElementsByTagName("blockForumResponse").item(0);
		String codResult = getCharacterDataFromElement(codigofor);
		dataReturn.add(codResult);

		return dataReturn;
	}

	/**
	 * Declares no checked exceptions: any failure is caught and the buttons built so far are
	 * returned, possibly an empty list.
	 */
	public static ArrayList<ButtonDynamicForm> getActButtonsParser(String data)
	{
		ArrayList<ButtonDynamicForm> buttonList = new ArrayList<ButtonDynamicForm>();
		try 
		{
			Log.w("PARSER", data);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(data));
			Document doc = builder.parse(is);
			Node body = doc.getElementsByTagName("ListValue").item(0);
			NodeList activities = body.getChildNodes();
			for (int k = 0; k < activities.getLength(); k++)
			{
				ButtonDynamicForm but = new ButtonDynamicForm();
				
				// Each child of the first ListValue is one form button; its first Value descendant
				// gives the form id and its second gives the name.
				Element elButton = (Element) activities.item(k);
				NodeList list = elButton.getElementsByTagName("Value");
				
				but.setIdFormulario(list.item(0).getTextContent());
				but.setNombreFormulario(list.item(1).getTextContent());
						
				buttonList.add(but);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	  return buttonList;
	}

	/**
	 * Returns the full text content of the first Value inside the third child (index 2) of the
	 * first OperationResponse, or null when that Value is missing; a missing OperationResponse
	 * throws instead.
	 */
	public static String getJSONdynamicForm(String data) throws ParserConfigurationException, SAXException, IOException {
		Log.w("PARSER", data);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(data));
		Document doc = builder.parse(is);
		Node body = doc.getElementsByTagName("OperationResponse").item(0);
		Element gateways = (Element)body.getChildNodes().item(2);
		String json = null;
		try{
			Element property = (Element)gateways.getElementsByTagName("Value").item(0);
			json = property.getTextContent();}
		catch(Exception e){json = null;e.printStackTrace();}

		return json;
	}

	/**
	 * Searches all descendants, not only direct children, and uses the first match in document
	 * order, so for <A><B><C>x</C></B><C>y</C></A> the name C gives "x"; a missing tag throws
	 * NullPointerException.
	 */
	private static String getValue(Element item, String str) {  
		NodeList n = item.getElementsByTagName(str);  
		return getCharacterDataFromElement((Element)n.item(0));  
	} 

	/**
	 * Returns the first child node's data when it is text or CDATA, otherwise "", without
	 * trimming: <Code>42</Code> gives "42", while <Code/> and <Code><X>1</X></Code> both give "";
	 * a null element throws NullPointerException.
	 */
	public static String getCharacterDataFromElement(Element e) {  
		Node child = e.getFirstChild();  
		if (child instanceof CharacterData) {  
			CharacterData cd = (CharacterData) child;  
			return cd.getData();  
		}  
		return ""; 
	}

	public static ReturnResponse getResponseCode(String xml) throws ParserConfigurationException, SAXException, IOException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		// The first Return's first two children, read by position, supply the code and the
		// description for ReturnResponse.
		Element returnArray = (Element)doc.getElementsByTagName("Return").item(0);
		NodeList returnValues = returnArray.getChildNodes();
		Element p = (Element)returnValues.item(0);
		String code = getCharacterDataFromElement(p);
		p = (Element)returnValues.item(1);
		String value = getCharacterDataFromElement(p);

		return new ReturnResponse(code, value);
	}

	public static ArrayList<WebPotenciaObject> getWebPotencia(String xml)
			throws ParserConfigurationException, SAXException, IOException {

		ArrayList<WebPotenciaObject> dataArray = new ArrayList<WebPotenciaObject>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		// Every child of every ListValue becomes one WebPotenciaObject from its Name, Value and
		// Color, so each child must contain all three.
		NodeList data = doc.getElementsByTagName("ListValue");
		for (int j = 0; j < data.getLength(); j++) {
			Element body = (Element) data.item(j);
			NodeList gateways = body.getChildNodes();
			for (int i = 0; i < gateways.getLength(); i++) {
				Element property = (Element) gateways.item(i);

				String Name = getValue(property, "Name");
				String Value = getValue(property, "Value");
				String Color = getValue(property, "Color");

				WebPotenciaObject wp = new WebPotenciaObject(Name, Value, Color);

				dataArray.add(wp);
			}
		}
		return dataArray;
	}

	public static String getIdOrder(String xml) throws ParserConfigurationException, SAXException, IOException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList data = doc.getElementsByTagName("Data");
		Element body = (Element) data.item(0);
		NodeList gateways = body.getChildNodes();
		String idOrder = "";
		for (int i = 0; i < gateways.getLength(); i++) {
			Element property = (Element) gateways.item(i);
			String Name = getValue(property, "Name");
			String Value = getValue(property, "Value");

			// The name is matched in any letter case against two spellings, and the last matching
			// property wins; "" is returned when none matches.
			if (Name.equalsIgnoreCase("idOrder") || Name.equalsIgnoreCase("ID_ORDER"))
				idOrder = Value;
		}

		return idOrder;
	}

	public static List<String> getPhomeEmailClientMeu(String xml) throws ParserConfigurationException, SAXException, IOException {
		List<String> dataArray = new ArrayList<String>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList data = doc.getElementsByTagName("Data");
		Element body = (Element) data.item(0);
		NodeList gateways = body.getChildNodes();
		for (int i = 0; i < gateways.getLength(); i++) {
			Element property = (Element) gateways.item(i);
			String Name = getValue(property, "Name");

			// Values are appended in the order the properties appear, not in a fixed order, and
			// missing properties shorten the list, so positions depend on the server's ordering.
			if (Name.equals("customerCellphone") ||
					Name.equals("customerEmail") ||
					Name.equals("customerName") ||
					Name.equals("customerID")) {
				dataArray.add(getValue(property, "Value"));
			}
		}
		return dataArray;
	}

	public static List<OrderMeu> getListPetitionMeu(String xml) throws ParserConfigurationException, SAXException, IOException {
		List<OrderMeu> dataArray = new ArrayList<OrderMeu>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList data = doc.getElementsByTagName("Data");
		Element body = (Element) data.item(0);
		NodeList gateways = body.getChildNodes();
		// Each child of the first Data element becomes one OrderMeu, filled from the Property
		// elements under it.
		for (int j = 0; j < gateways.getLength(); j++){
			Element begin = (Element) gateways.item(j);

			OrderMeu order = new OrderMeu();

			NodeList property = begin.getElementsByTagName("Property");
			for (int i = 0; i < property.getLength(); i++) {
				Element eleProperty = (Element) property.item(i);

				String Name = getValue(eleProperty, "Name");
				String Value = "";

				NodeList valueNodes = eleProperty.getElementsByTagName("Value");
				// A Value that is missing or empty leaves the field as "", which avoids a null
				// passed to getValue.
				if (valueNodes.getLength() > 0 && valueNodes.item(0).getFirstChild() != null)
					Value = getValue(eleProperty, "Value");


				if (Name.equals("activityId"))
					order.setIdActivity(Value);

				if (Name.equals("status"))
					order.setStatus(Value);

				if (Name.equals("activityType"))
					order.setActivityType(Value);

				if (Name.equals("processingType"))
					order.setProcessingType(Value);

				if (Name.equals("apptNumber"))
					order.setPetitionNumber(Value);

				if (Name.equals("customerPhone"))
					order.setPhoneNumber(Value);

				if (Name.equals("latitude"))
					order.setLatitude(Value);

				if (Name.equals("longitude"))
					order.setLongitude(Value);

				if (Name.equals("typeAssigment"))
					order.setTypeAssigment(Value);

				if (Name.equals("colorTypeAssigment"))
					order.setColorTypeAssigment(Value);

				// broadBand is false only for the exact text "FALSE"; "false", an empty value or
				// anything else gives true.
				if (Name.equals("broadBand"))
					order.setBroadBand(!Value.equals("FALSE"));
			}

			dataArray.add(order);
		}
		return dataArray;
	}

	public static List<PortItem> getAvailablePortsList(String xml) throws ParserConfigurationException, SAXException, IOException {
		List<PortItem> dataPorts = new ArrayList<>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList rangeStringProperty = doc.getElementsByTagName("Property");
		Node propertyNode = rangeStringProperty.item(0);

		// Reads the text of the first Property's last child, which must be an element with text,
		// and renames every "port":" key to "portNumber":" by plain text replacement before JSON
		// mapping.
		String portTxt = ((Element) propertyNode.getLastChild())
				.getFirstChild()
				.getTextContent().trim()
				.replace("\"port\":\"", "\"portNumber\":\"");
		try {
			// nextValue decides the shape: an object gives one PortItem, an array gives one per
			// entry, and any other JSON value gives an empty list.
			Object json = new JSONTokener(portTxt).nextValue();
			if (json instanceof JSONObject) {
				dataPorts.add(new Gson().fromJson(portTxt, Port.class).getPortItem());
			} else if (json instanceof JSONArray) {
				List<Port> portsList = new Gson().fromJson(portTxt, new TypeToken<List<Port>>() {
				}.getType());
				for (Port portElement: portsList) {
					dataPorts.add(portElement.getPortItem());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed JSON returns null, which callers can tell apart from an empty list of
			// ports.
			return null;
		}
		return dataPorts;
	}

	public static boolean getStateButtonsDCT(String xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		String state = getCharacterDataFromElement((Element) doc.getElementsByTagName("BotonDCT").item(0));

		// Only the exact text "true" gives true; "TRUE", an empty value and everything else give
		// false.
		if (state.equals("true"))
			return true;
		else if (state.equals("false"))
			return false;

		return false;
	}

	public static DCT getDCTinfo(String xml) throws ParserConfigurationException, SAXException, IOException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		// ParametersCajas become DCTParamCaja objects; ParametersFonos become DCTParamFono
		// objects, each holding header entries (ParametersFonosCabecera) that carry electrical
		// parameters.
		NodeList elementsParametersBox= doc.getElementsByTagName("ParametersCajas");
		NodeList elementsParametersPhone = doc.getElementsByTagName("ParametersFonos");
		DCT dct = new DCT();
		ArrayList<DCTParamCaja> paramCaja = new ArrayList<>();
		for(int i = 0; i < elementsParametersBox.getLength(); i++){
			Element elementBox = (Element)elementsParametersBox.item(i);
			// Tag names are case-sensitive, so a box's "dslam" and a header's "DSLAM" are
			// different tags.
			DCTParamCaja caja = new DCTParamCaja(getValue(elementBox, "id"), getValue(elementBox, "Proveedor"), getValue(elementBox, "dslam"), getValue(elementBox, "Velocidad"));
			paramCaja.add(caja);
		}
		ArrayList<DCTParamFono> paramFono = new ArrayList<>();
		for(int i = 0; i < elementsParametersPhone.getLength(); i++){
			Element elementPhone = (Element)elementsParametersPhone.item(i);
			DCTParamFono fono = new DCTParamFono(getValue(elementPhone, "Par"), getValue(elementPhone, "Area"), getValue(elementPhone, "Fono"), getValue(elementPhone, "Tipo"), getValue(elementPhone, "Perfil"));
			NodeList elementsParameterFonosCabecera = elementPhone.getElementsByTagName("ParametersFonosCabecera");
			ArrayList<DCTParamFonoCabecera> paramFonoCabecera = new ArrayList<>();
			for(int j = 0; j < elementsParameterFonosCabecera.getLength(); j++){
				Element elementParamFonoCabecera = (Element)elementsParameterFonosCabecera.item(j);
				DCTParamFonoCabecera paramFonoCab = new DCTParamFonoCabecera(getValue(elementParamFonoCabecera, "Vendor"), getValue(elementParamFonoCabecera, "DSLAM"), getValue(elementParamFonoCabecera, "Model"));
				NodeList elementsParameterElectricos = elementParamFonoCabecera.getElementsByTagName("ParametersElectricos");
				ArrayList<String> paramElectrico = new ArrayList<>();
				for(int k = 0; k < elementsParameterElectricos.getLength(); k++){
					Element elementParamElectrico = (Element)elementsParameterElectricos.item(k);
					String attributeValue = getValue(elementParamElectrico, "Attribute");
					String valueValue = getValue(elementParamElectrico, "Value");
					// Each electrical parameter is flattened to "Attribute;Value", for example
					// "SNR;12".
					paramElectrico.add(attributeValue+";"+valueValue);
				}
				paramFonoCab.setParametrosElectricos(paramElectrico);
				paramFonoCabecera.add(paramFonoCab);
			}
			fono.setParametrosFonosCabecera(paramFonoCabecera);
			paramFono.add(fono);
		}

		dct.setParametrosCajas(paramCaja);
		dct.setParametrosFonos(paramFono);

		return dct;
	}

	public static String getRecomendation(String xml) throws ParserConfigurationException, SAXException, IOException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList data = doc.getElementsByTagName("Data");
		Element body = (Element) data.item(0);
		NodeList gateways = body.getChildNodes();
		String recomendation = "";
		for (int i = 0; i < gateways.getLength(); i++) {
			Element property = (Element) gateways.item(i);
			String Name = getValue(property, "Name");
			String Value = getValue(property, "Value");

			// Keeps the Value of a property named Data (any letter case) only when
			// Funciones.isValidJson accepts it; the last accepted one wins, and "" is returned
			// when none is found.
			if (Name.equalsIgnoreCase("Data") && Funciones.isValidJson(Value)) {
				recomendation = Value;
			}
		}

		return recomendation;
	}

	public static PlantaInfo getWifiPlantas(String xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList data = doc.getElementsByTagName("Data");
		Element body = (Element) data.item(0);
		NodeList gateways = body.getChildNodes();
		PlantaInfo plantas = null;
		for (int i = 0; i < gateways.getLength(); i++) {
			Element property = (Element) gateways.item(i);
			String Name = getValue(property, "Name");
			String Value = getValue(property, "Value");

			// The last property named Data is mapped by Gson onto PlantaInfo; null is returned
			// when none exists, and malformed JSON throws Gson's unchecked syntax exception.
			if (Name.equalsIgnoreCase("Data")) {
				Gson gson = new Gson();
				plantas = gson.fromJson(Value, PlantaInfo.class);
			}
		}
		return plantas;
	}

	public static PlantData getPlantData(String xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);

		NodeList data = doc.getElementsByTagName("Data");
		Element body = (Element) data.item(0);
		NodeList gateways = body.getChildNodes();
		PlantData pd = null;
		String router = "";
		String nombre = "";
		String metros = "";
		String material = "";
		// Bedroom and bathroom counts default to 1 and minimum points to 0 when the response omits
		// them.
		int cantDorm = 1;
		int cantBaths = 1;
		int minPoints = 0;
		for (int i = 0; i < gateways.getLength(); i++) {
			Element property = (Element) gateways.item(i);
			String Name = getValue(property, "Name");
			String Value = getValue(property, "Value");

			if (Name.equalsIgnoreCase("IS_ROUTER_INSTALLED")) {
				router = Value;
			}
			if (Name.equalsIgnoreCase("Name")) {
				nombre = Value;
			}
			if (Name.equalsIgnoreCase("Metros")) {
				metros = Value;
			}
			if (Name.equalsIgnoreCase("Material")) {
				material = Value;
			}
			if (Name.equalsIgnoreCase("Cant_Bedrooms")) {
				// Integer.parseInt throws NumberFormatException when a count property holds empty
				// or non-numeric text.
				cantDorm = Integer.parseInt(Value);
			}
			if (Name.equalsIgnoreCase("Cant_Bathrooms")) {
				cantBaths = Integer.parseInt(Value);
			}
			if (Name.equalsIgnoreCase("MIN_NUMBER_POINTS")) {
				minPoints = Integer.parseInt(Value);
			}
		}

		// A PlantData is built only when router, name, meters and material are all non-empty;
		// otherwise null is returned, so callers must check for null.
		if ( !router.isEmpty() && !nombre.isEmpty() && !metros.isEmpty() && !material.isEmpty()) {
			pd = new PlantData();
			pd.setRouterInstalled(router);
			pd.setNombre(nombre);
			pd.setMetros(metros);
			pd.setMaterial(material);
			pd.setCountDorm(cantDorm);
			pd.setCountBath(cantBaths);
			pd.setMinPoints(minPoints);
		}

		return pd;
	}
}
