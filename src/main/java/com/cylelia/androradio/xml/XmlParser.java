package com.cylelia.androradio.xml;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParser  {

	/** Function to parse a XML file 
	 * 
	 * @return 0: success
	 * 		<0: error code (-1 i/o, -2 SAX, -3 configuration, -4 other)
	 */
	public static int parseMyxmlFile(InputStream stream, DefaultHandler handler) {
		int n;
		// Every failure is caught and turned into a negative code, so callers never get an
		// exception from here. A null stream, for example, ends as -4.
		try {
			//Create a new instance of the SAX parser
			SAXParserFactory saxPF = SAXParserFactory.newInstance();
			// Without validation, a DTD is not enforced. The two features below stop external
			// entities from being fetched during parse.
			saxPF.setValidating(false);
			// do not resolve external entities
			saxPF.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxPF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxP = saxPF.newSAXParser(); 
			saxP.parse(stream, handler); //parse the file and also register the handler for call backs 
			n=0;
		} catch (IOException e) { Log.e("XmlParser", "File i/o error encountered: "+e.getMessage()); n=-1;
		} catch (SAXException e) { Log.e("XmlParser", "SAX error encountered: "+e.getMessage()); n=-2;
		} catch (ParserConfigurationException e) { Log.e("XmlParser", "SAX Configuration error: "+e.getMessage()); n=-3;
		} catch (Exception e) { Log.e("XmlParser", "Other error: "+e.getMessage()); e.printStackTrace(); n=-4; } 
		return n;
	}


}
