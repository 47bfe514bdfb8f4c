package app.evrivex.pecco.com.pecpayment.manager.crypto;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.HashMap;

/**
 * Reads a public key given as an RSAKeyValue XML string into its Base64 parts, keyed by element
 * name ("Modulus", "Exponent").
 */
public class RsaKeyParser {
    public static HashMap<String, String> parseKey(String xml) {
        HashMap<String, String> keyParts = new HashMap<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                    keyParts.put(parser.getName(), parser.nextText().trim());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyParts;
    }
}
