package it.dratetra.iacademy.lib.CourseFileClasses;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a plist file and creates a mapping for the specified config values
 */
public class XMLPropertyListConfiguration {
    public HashMap<String, Object> mPlistHashMap = null;

    /**
     * Returns null, not an empty set, when no map is held. Otherwise it returns the map's live key
     * view.
     */
    public Set<String> GetKeySet()
    {
        Set<String> theKeySet = null;
        if ( mPlistHashMap != null )
        {
            theKeySet = mPlistHashMap.keySet();
        }
        return theKeySet;
    }

    public XMLPropertyListConfiguration( InputStream theInputStream )
    {
        mPlistHashMap = new HashMap<String, Object>();

        parse( theInputStream );
    }

    /**
     * Wraps the given map without copying it, so changes made through either reference are shared.
     */
    public XMLPropertyListConfiguration( HashMap<String, Object> theHashMap )
    {
        mPlistHashMap = theHashMap;
    }

    /**
     * Gets a single configuration value as a subHashMap
     * 
     * @return The value or null if the plist did not
     *         contain the key
     */
    public XMLPropertyListConfiguration getSubList( String theKey )
    {
        // Only a missing key gives null. An entry that exists but is not a dictionary throws
        // ClassCastException.
        HashMap<String, Object> theHashMap = (HashMap<String, Object>) getConfigurationObject( theKey );

        if ( theHashMap == null )
        {
            return null;
        }
        return new XMLPropertyListConfiguration( theHashMap );
    }

    /**
     * Gets a single configuration value
     * 
     * @return The value or null if the plist did not
     *         contain the key
     */
    public String getConfiguration( String theKey )
    {
        return (String) getConfigurationObject( theKey );
    }

    /**
     * Gets a single configuration value
     * 
     * @return The value or the default value if the plist did not contain
     *         the key
     */
    public String getConfigurationDef( String theKey, String defaultvalue )
    {
        // Behaves the same as getConfigurationWithDefault. A non-string value throws
        // ClassCastException.
        String theValue = (String) getConfigurationObject( theKey );
        if ( theValue != null )
        {
            return theValue;
        }
        else
        {
            return defaultvalue;
        }

    }

    /**
     * Gets a single configuration value
     * 
     * @return The value or the default value if the plist did not contain
     *         the key
     */
    public String getConfigurationWithDefault( String theKey, String defaultValue )
    {
        String thevalue = getConfiguration( theKey );
        if ( thevalue == null )
        {
            thevalue = defaultValue;
        }
        return thevalue;
    }

    public Integer getConfigurationInteger( String theKey )
    {
        // A value that is not an Integer, such as a string, throws ClassCastException.
        return (Integer) getConfigurationObject( theKey );
    }

    public Integer getConfigurationIntegerWithDefault( String theKey, Integer defaultValue )
    {
        Integer thevalue = getConfigurationInteger( theKey );
        if ( thevalue == null )
        {
            thevalue = defaultValue;
        }
        return thevalue;
    }

    /**
     * Builds nested maps from a plist. A dict becomes a HashMap, an array an ArrayList, an integer
     * an Integer and a string a String. True and false are stored as the tag name string. All
     * other tags are ignored.
     */
    public void parse( InputStream theInputStream )
    {
        XmlPullParser parser = Xml.newPullParser();

        try
        {
            // auto-detect the encoding from the stream
            parser.setInput( theInputStream, null );
            int eventType = parser.getEventType();
            String currentKey = null;

            boolean done = false;
            boolean inArray = false;

            Stack<HashMap<String, Object>> theDictStack = new Stack<HashMap<String, Object>>();
            // For each pushed dict, the array it lies in, or null when it lies under a key.
            Stack<ArrayList<Object>> theArrayStack = new Stack<ArrayList<Object>>();
            HashMap<String, Object> currentDict = null;
            ArrayList<Object> arrayList = null;

            while ( eventType != XmlPullParser.END_DOCUMENT && !done )
            {
                switch ( eventType )
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();

                        if ( name.equalsIgnoreCase( "dict" ) )
                        {
                            HashMap<String, Object> theNewSubDict = null;

                            // A dict met before any key is the root. It reuses mPlistHashMap after
                            // clearing it, so parsing twice replaces earlier contents.
                            if ( currentKey == null )
                            {
                                theNewSubDict = mPlistHashMap;
                                mPlistHashMap.clear();
                            }
                            else
                            {
                                // A dict inside an array is appended to the array. The enclosing
                                // dict and array are pushed so that the matching end tag can
                                // return to them.
                                if ( inArray == true )
                                {
                                    theNewSubDict = new HashMap<String, Object>();
                                    arrayList.add( theNewSubDict );
                                    theDictStack.push( currentDict );

                                }
                                else
                                {
                                    theNewSubDict = new HashMap<String, Object>();
                                    currentDict.put( currentKey, theNewSubDict );

                                    theDictStack.push( currentDict );
                                }
                                theArrayStack.push( inArray ? arrayList : null );
                                inArray = false;
                            }
                            currentDict = theNewSubDict;
                            break;
                        }
                        if ( name.equalsIgnoreCase( "key" ) )
                        {
                            // The key stays current until the next key tag, so each value is
                            // stored under the most recent key.
                            currentKey = parser.nextText();
                            break;
                        }

                        if ( name.equalsIgnoreCase( "integer" ) )
                        {
                            // Non-decimal text throws NumberFormatException, which ends parsing
                            // through the catch below.
                            if ( inArray == true )
                            {
                                arrayList.add( new Integer( parser.nextText() ) );
                            }
                            else
                            {
                                currentDict.put( currentKey, new Integer( parser.nextText() ) );
                            }
                            break;
                        }
                        if ( name.equalsIgnoreCase( "string" ) )
                        {
                            if ( inArray == true )
                            {
                                arrayList.add( parser.nextText() );
                            }
                            else
                            {
                                currentDict.put( currentKey, parser.nextText() );
                            }
                            break;
                        }

                        // There is no break here; control falls through to the true/false check,
                        // which cannot match, and then to the final break.
                        if ( name.equalsIgnoreCase( "array" ) )
                        {
                            arrayList = new ArrayList<Object>();
                            currentDict.put( currentKey, arrayList );
                            inArray = true;
                        }

                        if ( name.equalsIgnoreCase( "true" ) || name.equalsIgnoreCase( "false" ) )
                        {
                            if ( inArray == true )
                            {
                                arrayList.add( name );
                                // Advances the parser to the element's end tag.
                                parser.nextText();
                            }
                            else
                            {
                                currentDict.put( currentKey, name );
                                // Advances the parser to the element's end tag.
                                parser.nextText();
                            }
                            break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();

                        if ( name.equalsIgnoreCase( "dict" ) )
                        {
                            // The root dict is never pushed, so closing it leaves currentDict
                            // unchanged.
                            if ( theDictStack.empty() == false )
                            {
                                currentDict = theDictStack.pop();
                                arrayList = theArrayStack.pop();
                                inArray = arrayList != null;
                            }
                            break;
                        }
                        if ( name.equalsIgnoreCase( "array" ) )
                        {
                            inArray = false;
                            break;
                        }
                        if ( name.equalsIgnoreCase( "plist" ) )
                        {
                            // Parsing stops at the plist end tag; anything after it is ignored.
                            done = true;
                        }
                        break;
                }
                eventType = parser.next();
            }
        }
        catch (Exception e)
        {
            // Any exception stops parsing. Entries read so far stay in the map.
            e.printStackTrace();
        }
    }

    private Object getConfigurationObject( String theKey )
    {
        // mPlistHashMap is null only when the map constructor was given null; in that case every
        // getter throws NullPointerException.
        return mPlistHashMap.get( theKey );
    }
}
