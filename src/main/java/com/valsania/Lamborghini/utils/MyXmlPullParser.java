/*
 * Fetches an XML listing from a URL and turns each record into a map of name, type, cover image,
 * category and a derived picture URL, while keeping a static stack of every URL passed to the
 * parser so callers can step back. parser pushes its URL before fetching, getNowUrl reads the top,
 * hasPreviousUrl checks for at least two entries, and getTheLastUrl pops both the current URL and
 * the one before it. A caller stepping back is expected to hand the returned URL to parser again,
 * which pushes it back on top.
 */
package com.valsania.Lamborghini.utils;

import com.valsania.Lamborghini.activity.HDWCategoryActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MyXmlPullParser {

    /**
     * Static history shared by every caller; the last element is the most recently parsed URL.
     */
    public static ArrayList<String> recordUrl = new ArrayList<>();
    /**
     * With [a, b, c] this returns b and leaves [a], so parsing b again restores [a, b]; with a
     * single entry it empties the list and returns null.
     */
    public static String getTheLastUrl(){
        if(recordUrl.isEmpty()){
            return null;
        }
        recordUrl.remove(recordUrl.size()-1);
        if(recordUrl.isEmpty()){
            return null;
        }
        return recordUrl.remove(recordUrl.size()-1);
    }

    /**
     * True when at least two URLs are recorded, which is exactly when getTheLastUrl returns
     * non-null.
     */
    public static boolean hasPreviousUrl(){
        int index = recordUrl.size()-2;
        if(index >= 0){
            return true;
        }
        return false;
    }


    /**
     * Throws IndexOutOfBoundsException if parser has never been called.
     */
    public static String getNowUrl(){
        return recordUrl.get(recordUrl.size()-1);
    }

    public static List<Map<String,Object>> parser(String strUrl,String encode) {


        List<Map<String,Object>> data = null;
        Map<String,Object> item =null;
        XmlPullParserFactory  xppf = null;
        XmlPullParser pullParser =null;
        int eventType = 0;
        String tag=null;
        InputStream in = null;
        // Recorded before the fetch, so a URL whose download fails still enters the history.
        recordUrl.add(strUrl);
        try {

            HDWCategoryActivity.printTime("1");
            URL url = new URL(strUrl);
            xppf = XmlPullParserFactory.newInstance();
            HDWCategoryActivity.printTime("2");
            pullParser = xppf.newPullParser();
            HDWCategoryActivity.printTime("3");
            in = url.openStream();
            pullParser.setInput(in,encode);
            HDWCategoryActivity.printTime("4");
            eventType = pullParser.getEventType();
            HDWCategoryActivity.printTime("5");
            HDWCategoryActivity.printTime("6");
            HDWCategoryActivity.printTime("7");
            HDWCategoryActivity.printTime("8");
            while(eventType!=XmlPullParser.END_DOCUMENT){
                switch (eventType) {
                    //開始解析文件
                    case XmlPullParser.START_DOCUMENT:
                        // The list only exists once this event is seen, so a failure before
                        // parsing starts makes the method return null.
                        data = new ArrayList<Map<String,Object>>();
                        break;
                    case XmlPullParser.START_TAG:
                        tag = pullParser.getName();
                        // Only a Name tag starts a new record, so Name must come before Type,
                        // CoverImg and Category, or their text goes into the previous record or
                        // hits a null map.
                        if("Name".equals(tag)) {
                            item = new HashMap<String,Object>();
                        }
                        break;
                    case XmlPullParser.TEXT:

                        // tag is cleared at every end tag, so whitespace text between elements is
                        // skipped.
                        if(tag!=null){
                            if("Name".equals(tag)){
                                item.put("name",pullParser.getText());

                            }if("Type".equals(tag)){
                                item.put("type",pullParser.getText());
                            }if("CoverImg".equals(tag)){
                                item.put("coverImg",pullParser.getText());//-->picUrl
                            }if("Category".equals(tag)){
                                item.put("category",pullParser.getText());
                            }
                        }


                        break;
                    case XmlPullParser.END_TAG:

                        // A record is finished at the Category end tag, even if that element had
                        // no text.
                        if("Category".equals(tag)){
                            String suffixUrl;
                            if(item.get("coverImg")!=null){
                                suffixUrl = (String) item.get("coverImg");
                            }else{
                                suffixUrl = (String) item.get("name");
                            }
                            // For ".../dir/list.xml" with coverImg "a.jpg" this gives
                            // ".../dir/a.jpg"; without a cover image the name is used as the file
                            // part.
                            item.put("picUrl",strUrl.substring(0,strUrl.lastIndexOf("/")) + "/"+suffixUrl);//-->picUrl
                            data.add(item);
                        }
                        tag=null;


                        break;
                    default:
                        break;
                }
                eventType = pullParser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch(IOException e){
            e.printStackTrace();
        } catch (Throwable e) {
            // any other failure returns whatever was parsed so far
        } finally {
            try {
                if(in != null){
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A parse error midway returns the records completed so far.
        return data;
    }
}
