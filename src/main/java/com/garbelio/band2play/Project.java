/*
 * Holds a song arrangement as a list of bars, repeat ranges, mixer levels and a chosen style, and
 * stores it as a JSON file ending in ".b2p". A project comes from one of three paths: the
 * name-based constructor makes an empty one and saves it at once, the file constructor reads the
 * JSON and repairs the style, substyles and mixer against the installed styles, and
 * createFromOldProject imports a line-based text file. Edits go through insertBars, deleteBars,
 * createStartBars and changeStyle, and each of them ends in updateBarReferences so bar positions
 * and neighbour links match list order. save writes the same keys that the file constructor reads.
 */
package com.garbelio.band2play;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class Project {

    /**
     * Song title; it also names the project file, as name + ".b2p".
     */
    String name;
    String ID;
    String author;
    String artist;
    /**
     * Read from the JSON as an int; the settings dialog only accepts values from 1 to 1000.
     */
    int tempo;
    int transpose;
    int ritSpeed;
    int ritBars;
    /**
     * Key for StyleManager lookups, kept in step with style.id whenever a style is resolved or
     * changed.
     */
    String styleID;

    File projectFile;
    /**
     * Order is playback order; updateBarReferences turns each index into Bar.position.
     */
    ArrayList<Bar> bars;
    ArrayList<RepeatSetting> repeatSettings;
    /**
     * One volume per style instrument, in the order of style.instruments; the file constructor
     * rebuilds the list when the counts differ.
     */
    ArrayList<Integer> mixerValues;

    /**
     * Not written to the file; it is rebuilt from styleID when a project is loaded, and stays null
     * after the name-based constructor.
     */
    Style style;

    Calendar lastEditDate;
    Calendar creationDate;

    /**
     * Builds an empty project with a tempo of 120 and no style, and writes it right away to
     * Settings.projectsDir, so a file by that name is replaced. style is left null here, so
     * createStartBars must not run until a style is set.
     */
    public Project(String name, Context context) throws IOException {
        // Must run before projectsDir is read on the next line.
        Settings.init(context);
        projectFile = new File(Settings.projectsDir, name + ".b2p");
        bars = new ArrayList<Bar>();
        repeatSettings = new ArrayList<RepeatSetting>();
        this.name = name;
        this.ID = "";
        this.author = "";
        this.artist = "";
        this.tempo = 120;
        this.style = null;
        this.styleID = "";
        this.ritBars = 0;
        this.ritSpeed = 50;
        this.creationDate = Calendar.getInstance();
        this.lastEditDate = Calendar.getInstance();
        this.mixerValues = new ArrayList<Integer>();
        this.transpose=0;

        // The file exists from the moment of construction, which is what projectFileExists later
        // checks.
        save();
    }

    /**
     * Imports the line-based format. It has five header lines (name, tempo, style name, a repeat
     * flag, one more line). Then comes one "chords,substyle,numerator,denominator" line per bar,
     * up to a blank line, "repeats" or the end of the file. The rest of the file holds
     * "from,to,times" lines. It returns null without saving when the flag line is neither "0" nor
     * "1". A file with fewer than five lines throws.
     */
    public static Project createFromOldProject(File file, Context context) throws Exception {
        Project project = null;
        FileInputStream fis = new FileInputStream(file);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));

        try {
            // Each header line is trimmed, so a missing line gives null and throws here instead of
            // giving a half-built project.
            String sName = br.readLine().trim();
            String sTempo = br.readLine().trim();
            String sStyle = br.readLine().trim();
            String sRepeats = br.readLine().trim();
            // The fifth header line is read only to move past it.
            String sLastLine = br.readLine().trim();

            if(!(sRepeats.equals("0") || sRepeats.equals("1"))) {
                return null;
            }

            project = new Project(sName, context);
            project.tempo = Integer.parseInt(sTempo);
            // The old format names styles and has no ID. An unknown name falls back to the first
            // entry of StyleManager.getStyles.
            Style style = StyleManager.getStyleByID("noid", sStyle, context);
            if(style != null)
                project.styleID = style.id;
            else
                project.styleID = StyleManager.getStyles(context, true).get(0).id;

            // Tracks the last substyle seen, so a bar that repeats it stores "" and only the bars
            // where the substyle changes carry a name.
            String sLastSubstyle = "-";
            // Bar time reused by bars whose time fields are empty, until a bar sets a new one.
            Bar.BarTime barTime = new Bar.BarTime("12308/123");

            do {
                sLastLine = br.readLine();
                if(sLastLine == null || sLastLine.equals("repeats"))
                    break;
                if(sLastLine.trim().length() == 0)
                    break;
                Log.d("DDD", "Line: " + sLastLine);
                // The limit -1 keeps empty trailing fields, so "C,A,," still has four parts.
                String[] sParts = sLastLine.split(",", -1);
                String sChords = sParts[0].trim();
                String sSubstyle = sParts[1].trim();
                String sBarTime = sParts[2].trim() + "/" + sParts[3].trim();

                if(sSubstyle.equals(sLastSubstyle))
                    sSubstyle = "";
                else
                    sLastSubstyle = sSubstyle;

                // Both time fields empty leave just "/", so the length is 1; e.g. "C,A,," keeps
                // the previous bar's time, while "C,A,3,4" gives "3/4" and becomes the new
                // default.
                if(sBarTime.length() == 1)
                    sBarTime = barTime.toString();
                else
                    barTime = new Bar.BarTime(sBarTime);

                Bar bar = new Bar(sBarTime,sSubstyle);
                // Drops the chords the Bar constructor may create, so the bar holds only the
                // chords read from the line.
                bar.chords.clear();
                // Chords in a bar are separated by single spaces, and each token becomes one
                // Chord.
                String[] sChordObjectStrings = sChords.split(" ");
                for(String s : sChordObjectStrings) {
                    bar.chords.add(new Chord(s));
                }

                project.bars.add(bar);
                if(sLastLine.equals("repeats"))
                    break;
            } while(true);

            do {
                sLastLine = br.readLine();
                if(sLastLine==null)
                    break;
                // Lines without a comma, such as blank lines, are skipped and not treated as an
                // error.
                if(sLastLine.contains(",") == false)
                    continue;
                // Fields are from, to and times in that order; a line with fewer than three fields
                // or a field that is not a number throws.
                String[] sParts = sLastLine.split(",");
                RepeatSetting setting = new RepeatSetting();
                setting.from = Integer.parseInt(sParts[0].trim());
                setting.to = Integer.parseInt(sParts[1].trim());
                setting.times = Integer.parseInt(sParts[2].trim());

                project.repeatSettings.add(setting);
            } while(sLastLine!=null);

            // Saves only after the import has succeeded, to the path built from the imported name.
            project.save();
            return project;
        } finally {
            br.close();
        }
    }

    /**
     * Replaces all bars with amount copies of one bar time, and gives the first bar the style's
     * first substyle. amount must be at least 1, since bars.get(0) is read.
     */
    public void createStartBars(int amount, Bar.BarTime barTime) {
        bars = new ArrayList<Bar>();
        for(int i = 0; i < amount; i++) {
            Bar bar = new Bar(barTime.toString());
            bars.add(bar);
        }
        bars.get(0).substyleName = getFirstSubstyle();
        updateBarReferences();
        // Write errors are only printed, so the bars stay in memory even when the file is not
        // updated.
        try {
            save();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the name of the first substyle of the first instrument that has any, or "" when no
     * instrument has one.
     */
    private String getFirstSubstyle() {
        for(Style.InstrumentNotes n : style.instrumentNotes) {
            Iterator<Style.InstrumentNotes.Substyle> iterator = n.substyles.iterator();
            if(iterator.hasNext()) {
                return iterator.next().name;
            }
        }
        return "";
    }

    /**
     * Checks the same path the name-based constructor writes to.
     */
    public static boolean projectFileExists(String name, Context context) {
        Settings.init(context);
        File f = new File(Settings.projectsDir, name + ".b2p");
        return f.exists();
    }

    /**
     * Loads a saved project. Keys that are not recognised are skipped, and rit values that are
     * missing keep the defaults set below.
     */
    public Project(File file, Context context) throws IOException {
        // Defaults are set before reading, since older files may lack these keys.
        this.ritSpeed = 50;
        this.ritBars = 0;
        projectFile = file;
        // Dates start as now and are replaced only when the file holds them.
        creationDate = Calendar.getInstance();
        lastEditDate = Calendar.getInstance();
        JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(file)));
        try {
            reader.beginObject();
            while(reader.hasNext()) {
                String name = reader.nextName();
                if(name.equals("name"))
                    this.name = reader.nextString();
                else if(name.equals("id"))
                    this.ID = reader.nextString();
                else if(name.equals("author"))
                    this.author = reader.nextString();
                else if(name.equals("artist"))
                    this.artist = reader.nextString();
                else if(name.equals("tempo"))
                    this.tempo = reader.nextInt();
                else if(name.equals("transpose"))
                    this.transpose = reader.nextInt();
                else if(name.equals("ritBars"))
                    this.ritBars = reader.nextInt();
                else if(name.equals("ritSpeed"))
                    this.ritSpeed = reader.nextInt();
                else if(name.equals("styleid"))
                    this.styleID = reader.nextString();
                else if(name.equals("creationdate"))
                    this.creationDate.setTimeInMillis(reader.nextLong());
                else if(name.equals("lasteditdate"))
                    this.lastEditDate.setTimeInMillis(reader.nextLong());
                else if(name.equals("bars")) {
                    reader.beginArray();
                    bars = new ArrayList<Bar>();
                    while(reader.hasNext()) {
                        Bar bar = new Bar(reader);
                        bars.add(bar);
                    }
                    reader.endArray();
                } else if(name.equals("repeatsettings")) {
                    reader.beginArray();
                    repeatSettings = new ArrayList<RepeatSetting>();
                    while(reader.hasNext()) {
                        RepeatSetting setting = new RepeatSetting(reader);
                        repeatSettings.add(setting);
                    }
                    reader.endArray();
                } else if(name.equals("mixerValues")) {
                    mixerValues = new ArrayList<Integer>();
                    reader.beginArray();
                    while(reader.hasNext())
                        mixerValues.add(reader.nextInt());
                    reader.endArray();
                } else
                    reader.skipValue();
            }
            reader.endObject();
        } finally {
            reader.close();
        }

        // Resolves the style in three steps: the stored ID, then one fixed built-in style, then
        // the first installed style. Any fallback also updates styleID and tells the user the
        // style was not found.
        style = StyleManager.getStyleByID(styleID, null, context);
        if(style == null) {
            style = StyleManager.getStyleByID("aipsjd", "Jazz 1", context);
            if(style == null) {
                style = StyleManager.getStyleByID(StyleManager.getStyles(context, true).get(0).id, null, context);
            }
            styleID = style.id;
            MessageDialog dlg = new MessageDialog(context, R.string.openProject, R.string.styleNotFound, MessageDialog.MessageDialogType.INFORMATION, MessageDialog.MessageDialogButtons.OK);
            dlg.show();
        }

        if(style != null) {
            for(Bar bar : bars) {
                // An empty substyle name means the bar keeps the substyle of the bar before it, so
                // there is nothing to check.
                if (bar.substyleName.length() == 0)
                    continue;
                boolean found = false;
                // A name counts as valid when any instrument of the style has a substyle with that
                // name.
                for (Style.InstrumentNotes notes : style.instrumentNotes) {
                    for (Style.InstrumentNotes.Substyle substyle : notes.substyles) {
                        if (substyle.name.equals(bar.substyleName)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (found == false) {
                    // Unknown names become the first substyle of the first instrument.
                    bar.substyleName = style.instrumentNotes.get(0).substyles.get(0).name;
                }
            }

            // Rebuilds the mixer from the style's default volumes when the file had no mixer list
            // or one whose size differs from the instrument count.
            if(mixerValues == null || mixerValues.size() != style.instruments.size()) {
                mixerValues = new ArrayList<Integer>();
                for(Style.Instrument instr : style.instruments) {
                    mixerValues.add(instr.volume);
                }
            }
        }

        // Sets positions, links and the style reference on the bars just read.
        updateBarReferences();

    }

    /**
     * Removes the inclusive range absStart..absEnd. When the range starts at 0 and the new first
     * bar has no substyle of its own, it takes the last substyle set in the deleted range, since
     * nothing precedes it. For example, deleting 0..1 of A("Intro"),B(""),C("") leaves C with
     * "Intro". Deleting every bar from 0 changes nothing and is only logged.
     */
    public void deleteBars(int absStart, int absEnd) {
        int i;
        if(absStart > 0) {
            // Removing at absStart each time shifts the following bars down, so the loop removes
            // absEnd - absStart + 1 bars in all.
            for(i = 0; i < absEnd - absStart + 1; i++)
                bars.remove(absStart);
        } else {
            if(absEnd < bars.size() - 1) {
                String lastSubstyleName = "";
                // Searches backwards from absEnd, before the removal, for the substyle that would
                // have been active at the end of the deleted range.
                for(int l = absEnd; l >= 0; l--) {
                    if(bars.get(l).substyleName.length()>0) {
                        lastSubstyleName = bars.get(l).substyleName;
                        break;
                    }
                }
                for (i = 0; i < absEnd - absStart + 1; i++)
                    bars.remove(absStart);
                if(bars.get(0).substyleName.length() == 0)
                    bars.get(0).substyleName = lastSubstyleName;

            } else {
                Log.d("DDD", "ALL BARS DELETED?!?!?");
            }
        }
        updateBarReferences();
    }

    /**
     * Inserts count empty bars before absPosition, where bars.size() appends. New bars copy the
     * bar time of a neighbour and have no substyle, so they keep the one already active.
     */
    public void insertBars(int absPosition, int count) {
        if(absPosition == 0) {
            // At the front there is no previous bar, so the old first bar's time is used.
            Bar.BarTime barTimeForInsertedBars = bars.get(0).barTime;
            String s = bars.get(0).substyleName;
            // The substyle moves from the old first bar to the new first bar. With A("Intro") and
            // count 2, the two new bars come first, the first of them takes "Intro", and A becomes
            // "" and keeps playing "Intro".
            bars.get(0).substyleName = "";
            for (int i = 0; i < count; i++) {
                bars.add(absPosition, new Bar(barTimeForInsertedBars.toString(), ""));
            }
            bars.get(0).substyleName = s;
        } else if(absPosition == bars.size()) {
            Bar.BarTime barTimeForInsertedBars = bars.get(bars.size() - 1).barTime;
            for(int i = 0; i < count; i++)
                bars.add(new Bar(barTimeForInsertedBars.toString(),""));
        } else {

            // In the middle, the inserted bars take the time of the bar just before them.
            Bar.BarTime barTimeForInsertedBars = bars.get(absPosition - 1).barTime;
            for (int i = 0; i < count; i++)
                bars.add(absPosition, new Bar(barTimeForInsertedBars.toString(), ""));
        }
        updateBarReferences();
    }

    /**
     * A repeat range over bar indices, from from to to, played times times; it is serialised as a
     * JSON object with those three keys.
     */
    static class RepeatSetting {
        int from, to, times;

        public void writeJson(JsonWriter writer) throws IOException {
            writer.beginObject();
            writer.name("from").value(from);
            writer.name("to").value(to);
            writer.name("times").value(times);
            writer.endObject();
        }

        public RepeatSetting() {
            from = 0;
            to = 0;
            times = 0;
        }

        /**
         * Reads the keys from, to and times from one JSON object.
         */
        public RepeatSetting(JsonReader reader) throws IOException {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("from"))
                    from = reader.nextInt();
                if (name.equals("to"))
                    to = reader.nextInt();
                if (name.equals("times"))
                    times = reader.nextInt();
            }
            reader.endObject();
        }
    }

    /**
     * Switches to a fresh Style loaded from chosenStyle.pathToLocalFile and returns the positions of
     * changed bars. Unknown substyles become the style's first one. A bar time the active substyle
     * does not support becomes the longest supported time. The chord list is then padded with
     * empty chords or trimmed to the numerator, e.g. 4 chords with numerator 3 loses the last one.
     * Mixer values reset to defaults, and the bars refer to the new style.
     */
    public ArrayList<Integer> changeStyle(Style chosenStyle) throws IOException {
        // Builds a new Style from the file, so the bars and mixer below get their own instance and
        // not the one that was passed in.
        Style newStyle = new Style(chosenStyle.pathToLocalFile);
        ArrayList<Integer> result = new ArrayList<Integer>();
        // Carries the last named substyle forward, since a bar with "" plays the one set before
        // it.
        String activeSubStyle = "";
        ArrayList<Bar.BarTime> possibleBarTimes = new ArrayList<Bar.BarTime>();
        for(Bar bar : bars) {
            if(bar.substyleName.length() > 0) {
                if(newStyle.substyles.contains(bar.substyleName) == false) {
                    // Unknown names take the new style's first substyle, and the bar's position is
                    // reported.
                    bar.substyleName = newStyle.substyles.get(0);
                    result.add(bar.position);
                }
            }
            if(bar.substyleName.length() > 0)
                activeSubStyle = bar.substyleName;

            possibleBarTimes = newStyle.getSupportedBarTimes(activeSubStyle);
            // Sorts by duration in ascending order, so the last entry is the longest time the
            // active substyle supports.
            Collections.sort(possibleBarTimes, new Comparator<Bar.BarTime>(){
                public int compare(Bar.BarTime arg0, Bar.BarTime arg1)
                {
                    return Float.compare(arg0.getDuration(), arg1.getDuration());
                }
            });
            if(possibleBarTimes.contains(bar.barTime) == false) {
                int oldCount = bar.chords.size();
                bar.barTime = possibleBarTimes.get(possibleBarTimes.size()-1);
                int newNumerator = bar.barTime.numerator;
                // Example: a bar with 2 chords moved to a time with numerator 4 gets 2 empty
                // chords added.
                int difNumerator = newNumerator - oldCount;
                difNumerator = Math.abs(difNumerator);
                if(newNumerator > oldCount) {
                    for(int i = 0; i < difNumerator; i++)
                        bar.chords.add(new Chord("",""));
                } else if(newNumerator < oldCount) {
                    for(int i = 0; i < difNumerator; i++)
                        bar.chords.remove(bar.chords.size()-1);
                }
                // A position is not reported when it is already in the result.
                if(result.contains(bar.position)==false) {
                    result.add(bar.position);
                }
            }
        }

        // The old mixer levels are dropped, because the new style's instruments may differ in
        // number and order.
        mixerValues = new ArrayList<Integer>();
        for(Style.Instrument instr : newStyle.instruments) {
            mixerValues.add(instr.volume);
        }

        this.style = newStyle;
        this.styleID = newStyle.id;
        updateBarReferences();
        return result;
    }

    /**
     * Renumbers bars 0..n-1, points each at the current style and links previousBar and nextBar,
     * with null at both ends. It has to run after any change to the list, because changeStyle
     * reports bar.position values.
     */
    public void updateBarReferences() {
        for(int i = 0; i < bars.size(); i++) {
            bars.get(i).position = i;
            bars.get(i).style = style;
            if(i > 0) {
                bars.get(i).previousBar = bars.get(i - 1);
            } else {
                bars.get(i).previousBar = null;
            }

            if(i < bars.size() - 1)
                bars.get(i).nextBar = bars.get(i + 1);
            else
                bars.get(i).nextBar = null;

        }
    }

    /**
     * Overwrites projectFile with one JSON object whose keys match those read by the file
     * constructor; mixerValues must not be null.
     */
    public void save() throws IOException {
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(new FileOutputStream(projectFile)));
        writer.beginObject();
        writer.name("name").value(name);
        writer.name("id").value(ID);
        writer.name("author").value(author);
        writer.name("artist").value(artist);
        writer.name("tempo").value(tempo);
        writer.name("transpose").value(transpose);
        writer.name("ritBars").value(ritBars);
        writer.name("ritSpeed").value(ritSpeed);
        writer.name("styleid").value(styleID);
        writer.name("creationdate").value(creationDate.getTimeInMillis());
        writer.name("lasteditdate").value(lastEditDate.getTimeInMillis());
        writer.name("bars").beginArray();
        for(Bar bar : bars) {
            bar.writeJson(writer);
        }
        writer.endArray();

        writer.name("repeatsettings").beginArray();
        for(RepeatSetting setting : repeatSettings)
            setting.writeJson(writer);
        writer.endArray();

        writer.name("mixerValues").beginArray();
        for(Integer value : mixerValues)
            writer.value(value);
        writer.endArray();

        writer.endObject();
        writer.close();
    }

}
