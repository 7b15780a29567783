/*
 * Bar holds one bar of a chord chart: a time signature, a substyle name and one chord slot per
 * beat, and reads and writes itself as a JSON object with the keys "bartime", "substyle" and
 * "chords". The previousBar and nextBar links are never set here; the caller must set them first.
 * Once set, the substyle and chord lookups walk into neighbouring bars: an empty substyle is taken
 * from the nearest earlier bar that names one, and an empty chord slot is skipped in favour of the
 * nearest non-empty chord.
 */
package com.garbelio.band2play;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;

public class Bar {

    BarTime barTime;
    String substyleName;


    /**
     * One entry per slot; the numerator-based constructors create numerator empty chords, so "44"
     * gives four slots.
     */
    ArrayList<Chord> chords;
    // runtime info
    int position;
    /**
     * Runtime fields are neither written to nor read from JSON.
     */
    Style style;
    Bar previousBar = null;
    Bar nextBar = null;

    public Bar() {
        barTime = null;
        substyleName = "";
        chords = new ArrayList<>();
    }

    public Bar(JsonReader reader) throws IOException {

        // Any of the three keys missing from the object leaves its field null, not the defaults
        // set by the no-argument constructor.
        reader.beginObject();
        while (reader.hasNext()) {
            String thisName = reader.nextName();
            if (thisName.equals("bartime")) {
                barTime = new BarTime(reader.nextString());
            }
            if (thisName.equals("substyle")) {
                substyleName = reader.nextString();
            }
            if (thisName.equals("chords")) {
                reader.beginArray();
                chords = new ArrayList<>();
                while (reader.hasNext()) {
                    chords.add(new Chord(reader));
                }
                reader.endArray();
            }
        }
        reader.endObject();
    }

    public Bar(BarTime barTime, String substyleName) {
        this.barTime = barTime;
        this.substyleName = substyleName;

        // fill default chord entries with empty chords
        chords = new ArrayList<>();
        for (int i = 0; i < this.barTime.numerator; ++i) {
            chords.add(new Chord("", ""));
        }
    }

    public Bar(String barTime) {
        this.barTime = new BarTime(barTime);
        this.substyleName = "";
        // fill default chord entries with empty chords
        chords = new ArrayList<>();
        for (int i = 0; i < this.barTime.numerator; ++i) {
            chords.add(new Chord("", ""));
        }
    }

    public Bar(String barTime, String substyle) {
        this.barTime = new BarTime(barTime);
        this.substyleName = substyle;
        // fill default chord entries with empty chords
        chords = new ArrayList<>();
        for (int i = 0; i < this.barTime.numerator; ++i) {
            chords.add(new Chord("", ""));
        }
    }

    /**
     * Returns this bar's substyle, or else the first non-empty one found walking back through
     * previousBar links; null if no bar back to the first has one.
     */
    public String getVirtualSubstyleName() {
        if (substyleName.length() > 0)
            return substyleName;
        if (previousBar != null)
            return getVirtualSubstyleName(previousBar);
        return null;

    }

    public String getVirtualSubstyleName(Bar bar) {
        if (bar.substyleName.length() > 0)
            return bar.substyleName;
        if (bar.previousBar != null)
            return getVirtualSubstyleName(bar.previousBar);
        return null;

    }

    /**
     * Writes the time signature in "n/d" form, which the BarTime(String) constructor reads back
     * through its "/" branch.
     */
    public void writeJson(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("bartime").value(barTime.toString());
        writer.name("substyle").value(substyleName);
        writer.name("chords");
        writer.beginArray();
        for (Chord chord : chords) {
            chord.writeJson(writer);
        }
        writer.endArray();
        writer.endObject();
    }

    public static Bar createExampleBar() {
        Bar bar = new Bar("44", "Style A");

        bar.chords.set(0, new Chord("C", "maj7"));

        return bar;
    }

    /**
     * Scans this bar from its last slot down to the first and returns the first non-empty chord;
     * if all are empty, repeats the scan on previousBar from its last slot.
     */
    public Chord findPreviousChord() {

        int posMax = chords.size() - 1;
        if (posMax >= 0) {
            for (int pos = posMax; pos >= 0; --pos) {
                if (!chords.get(pos).isEmpty())
                    return chords.get(pos);
            }
        }

        if (previousBar != null) {
            return previousBar.findPreviousChord();
        }
        return null;
    }

    /**
     * posMax is inclusive: with chords [C, "", "", ""] and posMax 2, slots 2, 1 and 0 are checked
     * and C is returned. A search that falls back to previousBar scans that whole bar, not just up
     * to posMax.
     */
    public Chord findPreviousChord(int posMax) {

        if (posMax >= 0) {
            for (int pos = posMax; pos >= 0; --pos) {
                if (!chords.get(pos).isEmpty())
                    return chords.get(pos);
            }
        }

        if (previousBar != null) {
            return previousBar.findPreviousChord();
        }
        return null;
    }

    /**
     * Searches from slot posMin upward; if nothing is found, continues in nextBar from its slot 0,
     * so posMin at or past the end goes straight to the next bar.
     */
    public Chord findNextChord(int posMin) {

        for (int pos = posMin; pos < chords.size(); ++pos) {
            if (!chords.get(pos).isEmpty())
                return chords.get(pos);
        }


        if (nextBar != null) {
            return nextBar.findNextChord(0);
        }
        return null;
    }

    @Override
    public Bar clone() {
        // The copy starts with null previousBar and nextBar, since clone never assigns them; style
        // is the same shared reference.
        Bar newBar = new Bar();
        // Round-trips through "n/d" text to get an independent BarTime.
        newBar.barTime = new BarTime(barTime.toString());
        newBar.chords = new ArrayList<>();
        for (Chord chord : chords) {
            newBar.chords.add(new Chord(chord.bassTone, chord.additions, chord.extraBassTone));
        }
        newBar.position = position;
        newBar.style = style;
        newBar.substyleName = substyleName;

        return newBar;
    }

    static class BarTime {
        int numerator;
        int denominator;

        public BarTime() {
            numerator = 4;
            denominator = 4;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof BarTime) {
                BarTime other = (BarTime) obj;
                if (other.denominator == denominator && other.numerator == numerator) {
                    return true;
                }
            }
            return false;
        }

        public BarTime(String barTime) {
            // "3/4" gives 3 and 4; a bare two-character string such as "68" gives 6 and 8, one
            // digit each; any other form falls back to 4/4.
            if (barTime.contains("/")) {
                String[] parts = barTime.split("/");
                numerator = Integer.parseInt(parts[0]);
                denominator = Integer.parseInt(parts[1]);
            } else {
                if (barTime.length() == 2) {
                    numerator = Integer.parseInt(barTime.substring(0, 1));
                    denominator = Integer.parseInt(barTime.substring(1, 2));
                } else {
                    numerator = 4;
                    denominator = 4;
                }
            }
        }

        public String toString() {
            return String.valueOf(numerator) + "/" + String.valueOf(denominator);
        }

        /**
         * Length of the bar in whole notes, e.g. 6/8 gives 0.75.
         */
        public float getDuration() {
            return (float) numerator / (float) denominator;
        }
    }

}
