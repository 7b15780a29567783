/*
 * Holds one chord as root, additions and optional slash bass, which can be read from typed text or
 * JSON, written back, and transposed. The string constructor normalises case, and toString writes
 * the same root-additions-slash form back out. transpose runs both tone names through a table of
 * tone numbers. It shifts by the key difference, maps back to a name, and sets a caller-supplied
 * flag when the result lands outside the table's main range.
 */
package com.garbelio.band2play;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class Chord {
    /**
     * An empty bassTone means an empty slot. "." and ":" are the pause markers tested below.
     */
    String bassTone;
    String additions;
    String extraBassTone;

    public Chord(String bassTone, String additions)
    {
        this.bassTone=bassTone;
        this.additions=additions;
        this.extraBassTone="";
    }

    public Chord(String bassTone, String additions,String extraBassTone)
    {
        this.bassTone=bassTone;
        this.additions=additions;
        this.extraBassTone=extraBassTone;
    }

    /**
     * Reads the three string fields by name. Any field absent from the object stays null, unlike
     * with the string constructors, which use "".
     */
    public Chord(JsonReader reader) throws IOException
    {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("basstone")) {
                bassTone=reader.nextString();
            }
            if (name.equals("additions")) {
                additions=reader.nextString();
            }
            if (name.equals("extrabasstone")) {
                extraBassTone=reader.nextString();
            }
        }
        reader.endObject();
    }

    /**
     * Parses text such as "f#m7/a" into "F#", "m7" and "A". An empty key, or one with only a slash
     * bass such as "/a", gives an empty chord.
     */
    public Chord(String key)
    {
        bassTone="";
        additions="";
        extraBassTone="";
        if(key.length()==0) //Chord empty
            return;
        // The slash bass is split off before the root is parsed, so "g/b" gives root "G" and extra
        // bass "B".
        if(key.contains("/"))
        {
            extraBassTone=key.substring(key.indexOf("/")+1);
            key=key.substring(0,key.indexOf("/"));
            if(key.length()==0) //No root: an empty chord, which carries no slash bass
            {
                extraBassTone="";
                return;
            }
        }
        // A second character of 'b', 'B' or '#' makes a two-letter root, so "eB7" gives "Eb" with
        // "7". Anything else, such as the 'm' in "bm", starts the additions.
        if(key.length()>1 && (key.charAt(1)=='b' || key.charAt(1)=='B' || key.charAt(1)=='#'))
        {
            bassTone=key.substring(0,2);
            if(key.length()>2)
            {
                additions=key.substring(2);
            }
        } else
        {
            bassTone=key.substring(0,1);
            if(key.length()>1)
            {
                additions=key.substring(1);
            }
        }
        // Only the letter is uppercased, so "bb" is stored as "Bb". Additions are lowercased, so
        // "M7" becomes "m7" and BarView shows it as minor.
        bassTone=bassTone.substring(0,1).toUpperCase()+bassTone.substring(1).toLowerCase();
        extraBassTone=extraBassTone.length()==0 ? "" : extraBassTone.substring(0,1).toUpperCase()+extraBassTone.substring(1).toLowerCase();
        additions=additions.toLowerCase();
    }

    /**
     * Only a root of exactly "." counts, which the string constructor produces from the key ".".
     */
    public boolean isAllInstrumentsPause(){
        return (bassTone.equals("."));
    }

    public boolean isAllInstrumentsPauseExceptDrums(){
        return (bassTone.equals(":"));
    }

    /**
     * The pause markers are not empty, since they have a non-empty root.
     */
    public boolean isEmpty(){
        return (bassTone.length()==0);
    }

    /**
     * Overloads rather than overrides Object.equals, so it is only picked when the argument's
     * static type is Chord. All three parts must match exactly, case included.
     */
    public boolean equals(Chord otherChord)
    {
        return (otherChord.bassTone.equals(this.bassTone) && otherChord.extraBassTone.equals(this.extraBassTone) && otherChord.additions.equals(this.additions));
    }

    /**
     * Uses the same three field names that the JsonReader constructor looks for.
     */
    public void writeJson(JsonWriter writer) throws IOException{
        writer.beginObject();
        writer.name("basstone").value(bassTone);
        writer.name("additions").value(additions);
        writer.name("extrabasstone").value(extraBassTone);
        writer.endObject();
    }

    @Override
    public String toString() {
        // Gives back the form the string constructor parses, such as "F#m7/A".
        if(extraBassTone.length()==0)
        {
            return bassTone+additions;
        } else
        {
            return bassTone+additions+"/"+extraBassTone;
        }
    }

    /**
     * Additions are never changed, only the root and slash bass. The flag array is shared across
     * calls and only ever set to true, so a caller can transpose many chords and check it once.
     */
    public void transpose(int keyOld, int keyNew, boolean[] hasFlatsOrSharps) {
        // Empty slots and pause markers have no tone to move.
        if(keyOld==keyNew || isEmpty() || isAllInstrumentsPause() || isAllInstrumentsPauseExceptDrums()){
            return;
        }
        //Transpose chord
        bassTone=transposeToneName(bassTone,keyOld,keyNew, hasFlatsOrSharps);
        // Slash bass is only transposed when there is one.
        if(extraBassTone.length()>0)
        {
            extraBassTone=transposeToneName(extraBassTone,keyOld,keyNew, hasFlatsOrSharps);
        }
    }

    //Sets hasFlatsOrSharps[0] to true when the transposed tone falls outside the range -8..12
    private String transposeToneName(String toneName, int keyOld, int keyNew, boolean[] hasFlatsOrSharps){
        //First try to read toneName
        int toneNumber=100;
        // Names are matched case-insensitively. Each name maps to a fixed number, for example C 0,
        // G 1, D 2.
        if(toneName.equalsIgnoreCase("cb")){
            toneNumber=-7;
        }else if(toneName.equalsIgnoreCase("c")){
            toneNumber=0;
        }else if(toneName.equalsIgnoreCase("c#")){
            toneNumber=7;
        }else if(toneName.equalsIgnoreCase("db")){
            toneNumber=-5;
        }else if(toneName.equalsIgnoreCase("d")){
            toneNumber=2;
        }else if(toneName.equalsIgnoreCase("d#")){
            toneNumber=9;
        }else if(toneName.equalsIgnoreCase("eb")){
            toneNumber=-3;
        }else if(toneName.equalsIgnoreCase("e")){
            toneNumber=4;
        }else if(toneName.equalsIgnoreCase("e#")){
            toneNumber=11;
        }else if(toneName.equalsIgnoreCase("fb")){
            toneNumber=-8;
        }else if(toneName.equalsIgnoreCase("f")){
            toneNumber=-1;
        }else if(toneName.equalsIgnoreCase("f#")){
            toneNumber=6;
        }else if(toneName.equalsIgnoreCase("gb")){
            toneNumber=-6;
        }else if(toneName.equalsIgnoreCase("g")){
            toneNumber=1;
        }else if(toneName.equalsIgnoreCase("g#")){
            toneNumber=8;
        }else if(toneName.equalsIgnoreCase("ab")){
            toneNumber=-4;
        }else if(toneName.equalsIgnoreCase("a")){
            toneNumber=3;
        }else if(toneName.equalsIgnoreCase("a#")){
            toneNumber=10;
        }else if(toneName.equalsIgnoreCase("bb")){
            toneNumber=-2;
        }else if(toneName.equalsIgnoreCase("b")){
            toneNumber=5;
        }else if(toneName.equalsIgnoreCase("b#")){
            toneNumber=12;
        }
        //toneNumber now can be sharp flat or natural
        if(toneNumber==100) //Not a tone name, such as "%": kept as it is
        {
            // Names outside the table pass through unchanged and never set the flag.
            return toneName;
        }

        //Calculate new tone number
        toneNumber+=(keyNew-keyOld);

        //Find matching toneName
        if(Math.abs(toneNumber)>17)
        {
            // Results beyond ±17 are reduced with Java's sign-keeping remainder. For example, 20
            // becomes 8, "G#", and -20 becomes -8, "Fb".
            toneNumber=toneNumber%12;
        }
        toneName="";
        // For example, "D" is 2, and with keyOld 0 and keyNew 1 it becomes 3, "A". "Bb" is -2, and
        // shifting by -8 gives -10, "D", with the flag set.
        switch(toneNumber){
            case -17:
                toneName="Db";
                hasFlatsOrSharps[0]=true;
                break;
            case -16:
                toneName="Ab";
                hasFlatsOrSharps[0]=true;
                break;
            case -15:
                toneName="Eb";
                hasFlatsOrSharps[0]=true;
                break;
            case -14:
                toneName="Bb";
                hasFlatsOrSharps[0]=true;
                break;
            case -13:
                toneName="F";
                hasFlatsOrSharps[0]=true;
                break;
            case -12:
                toneName="C";
                hasFlatsOrSharps[0]=true;
                break;
            case -11:
                toneName="G";
                hasFlatsOrSharps[0]=true;
                break;
            case -10:
                toneName="D";
                hasFlatsOrSharps[0]=true;
                break;
            case -9:
                toneName="A";
                hasFlatsOrSharps[0]=true;
                break;
            // -8 through 12 is the range that returns a name without setting the flag.
            case -8:
                toneName="Fb";
                break;
            case -7:
                toneName="Cb";
                break;
            case -6:
                toneName="Gb";
                break;
            case -5:
                toneName="Db";
                break;
            case -4:
                toneName="Ab";
                break;
            case -3:
                toneName="Eb";
                break;
            case -2:
                toneName="Bb";
                break;
            case -1:
                toneName="F";
                break;
            case 0:
                toneName="C";
                break;
            case 1:
                toneName="G";
                break;
            case 2:
                toneName="D";
                break;
            case 3:
                toneName="A";
                break;
            case 4:
                toneName="E";
                break;
            case 5:
                toneName="B";
                break;
            case 6:
                toneName="F#";
                break;
            case 7:
                toneName="C#";
                break;
            case 8:
                toneName="G#";
                break;
            case 9:
                toneName="D#";
                break;
            case 10:
                toneName="A#";
                break;
            case 11:
                toneName="E#";
                break;
            case 12:
                toneName="B#";
                break;
            case 13:
                toneName="G";
                hasFlatsOrSharps[0]=true;
                break;
            case 14:
                toneName="D";
                hasFlatsOrSharps[0]=true;
                break;
            case 15:
                toneName="A";
                hasFlatsOrSharps[0]=true;
                break;
            case 16:
                toneName="E";
                hasFlatsOrSharps[0]=true;
                break;
            case 17:
                toneName="B";
                hasFlatsOrSharps[0]=true;
                break;
            default:
                toneName="";
                break;
        }
        if(toneName.length()==0)
        {
            return null;
        }
        return toneName;
    }
}
