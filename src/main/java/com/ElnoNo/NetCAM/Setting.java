/*
 * Holds one typed value with a numeric code that names which field is valid; code 0 means no
 * value. The setters store a value and set its code together. parse turns trimmed text into a
 * Setting of a requested type, and toString renders the value by its code. parse returns null only
 * for null text, and a Setting with code 0 for empty or unparsable text. The input dialogs use
 * this to tell cancellation from bad input, showing the dialog again on code 0.
 */
package com.ElnoNo.NetCAM;

import java.util.Vector;

public
final
class Setting {
    /**
     * Only the field matching this code is meaningful; the others keep their last values until
     * reset. Code 3 is set only by setIntWithText, never by parse.
     */
    public byte type;	// 1 boolean, 2 int, 3 int or text, 4 long, 5 text, 6 double, 7 list
    public boolean boolValue;
    public int intValue;
    public long longValue;
    public String stringValue;
    public double doubleValue;
    public Vector listValue;

    public Setting() {
        // No value yet: toString gives "" and the dialog loops treat this as invalid input.
        this.type = 0;
    }

    public
    Setting(boolean b) {
        this.setBoolean(b);
    }

    public
    Setting(int i) {
        this.setInt(i);
    }

    public
    Setting(int i, String s) {
        this.setIntWithText(i, s);
    }

    public
    boolean setBoolean(boolean b) {
        this.boolValue = b;
        this.type = 1;
        return b;
    }

    public
    int setInt(int i) {
        this.intValue = i;
        this.type = 2;
        return i;
    }

    public
    String setIntWithText(int i, String s) {

        this.intValue = i;
        this.stringValue = s;
        // toString prefers the text and falls back to the number only when the text is null.
        this.type = 3;
        return s;
    }

    public
    String setString(String s) {

        this.stringValue = s;
        this.type = 5;
        return s;
    }

    public 
    String toString() {

        // Stays empty for code 0 or any code without a case.
        String text = "";

        switch(this.type) {

            case 1 : { // boolean
                         text = this.boolValue ? "true" : "false";
                     }   break;

            case 2 : { // int
                         text = Integer.toString(this.intValue);
                     }   break;

            case 3 : { // int or text
                         text = this.stringValue == null ?
                                Integer.toString(this.intValue):
                                this.stringValue;
                     }   break;

            case 4 : { // long
                         text = Long.toString(this.longValue);
                     }   break;

            case 5 : { // String
                         text = UiFactory.encodeText(this.stringValue);
                     }   break;

            case 6 : { // double
                         text = Double.toString(this.doubleValue);
                     }   break;

            case 7 : { // list
                         // Expects listValue to hold Integer elements. For example 1, 2, 3 render
                         // as "(1 2 3)" and an empty list as "()".
                         String s = "(";

                         int count = this.listValue.size();
                         if( count > 0 ) {

                             int index = 0;
                             s += ((Integer) this.listValue.elementAt(index++)).toString();

                             while( index < count ) {

                                 s += " " +
                                      ((Integer) this.listValue.elementAt(index++)).toString();
                             }
                         }

                         s += ")";
                         text = s;
                     }   break;
        }

        return text;
    }

    public static
    Setting parse (String source, int type) {

        Setting setting = null;

        // Null text yields null rather than an empty Setting; InputDialog passes null when the
        // user cancels.
        if( source != null ) {

            source = source.trim();

            setting = new Setting();

            // if string value not void, parse
            if( source.length() > 0 ) {

                switch(type) {

                    case 1 : {	// boolean

                                 // Matching is exact and case-sensitive, so "True" leaves code 0.
                                 if( source.compareTo("true") == 0 ) {

                                     setting.setBoolean(true);

                                 } else if( source.compareTo("false") == 0 ) {

                                     setting.setBoolean(false);
                                 }

                             }   break;

                    case 2 : { // int, '#' or '$' prefix for hex

                                 // A leading '#' or '$' switches to hex: "#1F" gives 31 and "$ff"
                                 // gives 255. A lone "#" leaves an empty string, which fails to
                                 // parse and leaves code 0.
                                 char digit = source.charAt(0);
                                 int radix = 10;
                                 if( digit == '#' || digit == '$' ) {

                                     source = source.substring(1);
                                     radix = 16;					
                                 }

                                 try {

                                     Integer ivalue = Integer.valueOf(source, radix);
                                     setting.setInt( ivalue.intValue() );

                                 } catch (NumberFormatException nfe) {
                                 }
                             }   break;

                    case 3 : { // int or String

                                 try {

                                     // Decimal only: "42" becomes code 2 and "abc" code 5, so the
                                     // result is never code 3. Text here is not passed through
                                     // decodeText, unlike case 5.
                                     Integer ivalue = Integer.valueOf(source);
                                     setting.setInt( ivalue.intValue() );

                                 } catch (NumberFormatException nfe) {
                                     // not an int, then text
                                     setting.setString(source);
                                 }
                             }   break;

                    case 4 : { // long

                                 try {

                                     long llValue = Long.valueOf(source).longValue();
                                     // No long setter exists, so the value and code are set
                                     // directly. Text outside the long range fails to parse and
                                     // leaves code 0.
                                     setting.longValue = llValue;
                                     setting.type = 4;

                                 } catch (NumberFormatException nfe) {
                                 }
                             }   break;

                    case 5 : { // String

                                 source = UiFactory.decodeText(source);
                                 setting.setString(source);
                             }   break;

                    case 6 : { // double

                                 try {

                                     // Double.valueOf also accepts forms such as "1e3" (1000.0),
                                     // "NaN" and "Infinity".
                                     double dValue = Double.valueOf(source).doubleValue();
                                     setting.doubleValue = dValue;
                                     setting.type = 6;

                                 } catch (NumberFormatException nfe) {
                                 }
                             }   break;

                    // Code 7 and unknown codes give an empty Setting with code 0.
                    default : {
                              }
                }
            }
        }

        return setting;
    }

    public
    void reset() {

            this.type = 0;
            this.boolValue = false;
            this.intValue = 0;
            this.longValue = 0;
            this.stringValue = null;
            this.doubleValue = 0.0;

            // The list is emptied before it is dropped, so any other holder of the same Vector
            // sees it cleared.
            if( this.listValue != null ) {
                this.listValue.removeAllElements();
                this.listValue = null;
            }
    }
}
