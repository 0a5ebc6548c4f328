/*
 * Pulls tracking query strings out of a VAST XML stream into a map with a fixed set of keys.
 * GetVastUrlParams seeds the map, sets up a pull parser without namespace handling and passes both
 * to parseXMLAndStoreIt. That method walks the parser events, and on an Impression or Tracking
 * start tag it hands the same parser to a CDATA reader. The readers advance the shared parser
 * themselves, and the walk resumes from wherever they stopped. All results are written in place
 * into the one map that is passed down.
 */
package com.valsalor.dvsdk.utils;

import android.util.Log;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VastFileReader {
  private static final String TAG="VastFileReader";

  /**
   * Returns a map that always holds the keys DV_TAG, start, complete, firstQuartile, midpoint,
   * thirdQuartile, mute and pause, each empty unless a matching valsalor.com URL with a query
   * was found. A parser failure is logged and the map is returned as filled so far.
   */
  public static Map<String, String> GetVastUrlParams(InputStream vastFileStream) {
    Map<String, String> vastUrlParams = new HashMap<>();
    vastUrlParams.put("DV_TAG", "");
    vastUrlParams.put("start", "");
    vastUrlParams.put("complete", "");
    vastUrlParams.put("firstQuartile", "");
    vastUrlParams.put("midpoint", "");
    vastUrlParams.put("thirdQuartile", "");
    vastUrlParams.put("mute", "");
    vastUrlParams.put("pause", "");

    try {
      XmlPullParserFactory factoryObject = XmlPullParserFactory.newInstance();
      XmlPullParser xmlFactoryObject = factoryObject.newPullParser();
      xmlFactoryObject.setFeature(
          XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      // A null encoding lets the parser work out the stream's encoding itself.
      xmlFactoryObject.setInput(vastFileStream, null);
      parseXMLAndStoreIt(xmlFactoryObject, vastUrlParams);
    } catch (XmlPullParserException e) {
      e.printStackTrace();
    }
    return vastUrlParams;
  }

  /**
   * Reads the URL of the current Tracking element and stores its query under trackingName. It only
   * acts when the start tag has no text. It then advances the parser past the tag to the first
   * CDATA section, the next end tag, or the end of the document.
   */
  private static void getCDataTracking(XmlPullParser myParser, Map<String, String> vastUrlParams, String trackingName) {
    try {
      // XmlPullParser returns null text for a START_TAG event, so this is the usual path.
      if(myParser.getText() == null) {
        Log.d(TAG,"text is null ");
        // nextToken is used instead of next so that CDATA comes back as CDSECT rather than being
        // merged into TEXT.
        int event=myParser.nextToken();
        while (event != XmlPullParser.CDSECT && event != XmlPullParser.END_TAG && event != XmlPullParser.END_DOCUMENT) {
          event=myParser.nextToken();
        }
        Log.d(TAG,"have  CDSECT");
        String text_cdsect=myParser.getText();
        // containsKey limits storage to the preset keys, so an event such as "creativeView" is
        // dropped.
        if((text_cdsect != null) && !text_cdsect.isEmpty() && vastUrlParams.containsKey(trackingName)) {

          // Line breaks inside the CDATA would make new URI throw, so they are stripped first.
          String url = text_cdsect.replace("\r", "").replace("\n", "");
          final URI uri = new URI(url);
          final String host        = uri.getHost();
          final String query       = uri.getQuery();
          // Only hosts containing valsalor.com count, for example "tps.valsalor.com"; the
          // host is lowercased so case does not matter.
          if(host != null && query != null && host.toLowerCase(Locale.ENGLISH).contains("valsalor.com")) {
            String trackingStr = vastUrlParams.get(trackingName);
            // Repeated Tracking entries for the same event are joined with "&". For example, "a=1"
            // followed by "b=2" becomes "a=1&b=2", but "start" keeps only its first query.
            if(!trackingStr.isEmpty()) {
              if(!"start".equalsIgnoreCase(trackingName)) {
              vastUrlParams.put(trackingName, trackingStr + "&" + query);
            }
            } else {
              vastUrlParams.put(trackingName, query);
            }
            if("start".equalsIgnoreCase(trackingName)) {
              vastUrlParams.put("DV_TAG", "yes");
            }
         Log.d(TAG,"url "+vastUrlParams.get(trackingName));
          }
        }
      }
      }catch(
          Exception ex)

      {
        // A bad URL, such as a URISyntaxException, only loses this entry; values stored earlier
        // stay in the map.
        ex.printStackTrace();
      }
  }

  /**
   * Does the same CDATA scan as getCDataTracking but always writes the query to "start" and sets
   * DV_TAG.
   */
  private static void getCDataImpression(XmlPullParser myParser, Map<String, String> vastUrlParams) {
    try {
      if(myParser.getText() == null) {
        Log.d(TAG,"text is null ");
        int event=myParser.nextToken();
        while (event != XmlPullParser.CDSECT && event != XmlPullParser.END_TAG && event != XmlPullParser.END_DOCUMENT) {
          event=myParser.nextToken();
        }
        Log.d(TAG,"have  CDSECT");
        String text_cdsect=myParser.getText();
        if((text_cdsect != null) && !text_cdsect.isEmpty() && vastUrlParams.containsKey("start")) {

          String url = text_cdsect.replace("\r", "").replace("\n", "");
          final URI uri = new URI(url);
          final String host        = uri.getHost();
          final String query       = uri.getQuery();
          if(host != null && query != null && host.toLowerCase(Locale.ENGLISH).contains("valsalor.com")) {

            // Unlike a Tracking "start" entry, an Impression overwrites any earlier "start" value
            // instead of keeping the first one.
            vastUrlParams.put("start", query);
            vastUrlParams.put("DV_TAG", "yes");
            Log.d(TAG,"url "+vastUrlParams.get("start"));
          }
        }
      }
    }catch(
        Exception ex)

    {
      ex.printStackTrace();
    }
  }

  private static void parseXMLAndStoreIt(XmlPullParser myParser, Map<String, String> vastUrlParams) {
    int event;
    // trackingName persists across tags, so a Tracking tag without an event attribute reuses the
    // previous tag's event name.
    String trackingName ="";
    try {
      event = myParser.getEventType();
      while (event != XmlPullParser.END_DOCUMENT) {
        String name = myParser.getName();
        if(name !=null) {
          Log.d(TAG, name);
        }
        switch (event) {
          case XmlPullParser.START_TAG:
            Log.d(TAG,"START_TAG");
            if((name != null) && name.equalsIgnoreCase("Tracking")) {
              int attr = myParser.getAttributeCount();
              for(int i=0;i<attr ;i++) {
                String event_name =myParser.getAttributeName(i);//event
                // Attribute names are matched case-sensitively, while tag names are matched
                // ignoring case.
                if(event_name.equals("event")) {
                  trackingName =myParser.getAttributeValue(i);
                  Log.d(TAG,"event "+ trackingName);
                  break;
                }
              }
              getCDataTracking(myParser,vastUrlParams, trackingName);
            } else if((name != null) && name.equalsIgnoreCase("Impression") ) {
              getCDataImpression(myParser,vastUrlParams);
            }
              break;
          case XmlPullParser.END_TAG:
              Log.d(TAG,"END_TAG");
            break;
          case XmlPullParser.TEXT:
            String text = myParser.getText();
            Log.d(TAG,"text "+text);
            break;
          case XmlPullParser.CDSECT:
            Log.d(TAG,"CDSECT");
            break;

          default:
            break;
        }
        // After a CDATA reader returns, next() moves past the CDSECT or END_TAG token where that
        // reader stopped.
        event = myParser.next();
      }
    } catch (Exception e) {
      // Any exception ends the walk, and the keys filled so far are kept.
      e.printStackTrace();
    }
  }

}
