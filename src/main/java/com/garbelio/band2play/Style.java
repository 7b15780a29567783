/*
 * Holds a band style as a tree of instruments, substyles, bar patterns, conditions and tones, and
 * moves that tree between memory and files. Loading reads a JSON file through nested constructors
 * that share one JsonReader, and save writes the same keys back through matching writeJSON
 * methods, so every level must read and write identical names. A line-based older text format is
 * converted by a parser that tracks nesting with a state counter; the result is then saved like
 * any other style. After loading, parsing and each successful save, the list of substyle names is
 * rebuilt from the tree, and the bar-time helpers and the color lookup read that tree and list.
 */
package com.garbelio.band2play;

import android.content.Context;
import android.graphics.Color;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * A style describes how the band plays. It is stored as a JSON file.
 *
 * The hierarchy of the classes:
 * - Style
 * -- InstrumentNotes - the notes of one instrument
 * -- Substyle - a named part of the style for that instrument
 * -- BarStyle - a bar pattern with its bar time, probability and conditions
 * -- Condition - the condition under which its tones are played
 * -- Tone - a single note or set of notes to play
 */
public class Style {
    /**
     * Random text from generateStyleID; save creates one when it is null or empty, and load
     * replaces it with the stored value.
     */
    String id; // random style ID
    String name;
    String author;
    String description;
    String genre;
    /**
     * File that load reads and save replaces; save also writes a sibling file named after this
     * path plus ".tmp" before moving it into place.
     */
    File pathToLocalFile;

    /**
     * Written and read as a JSON boolean; the old-format parser sets it only when the genre equals
     * jazz, ignoring case.
     */
    boolean swing;
    String tempoRange;

    /**
     * Reset to the current time by each save, so the stored lastEditDate is the moment of the last
     * save; load starts from now and overwrites it only when the file holds the field.
     */
    Calendar calLastEditDate;

    /**
     * Root of the note tree that save and load walk; each entry pairs one Instrument with its
     * substyles.
     */
    ArrayList<InstrumentNotes> instrumentNotes;
    /**
     * The same Instrument objects as in instrumentNotes, gathered after load and during the
     * old-format parse; it is not written to the file on its own.
     */
    ArrayList<Instrument> instruments;
    /**
     * Stored as strings through BarTime.toString and rebuilt with the BarTime string constructor.
     */
    ArrayList<Bar.BarTime> recommendedBarTimes;
    /**
     * Derived list of substyle names rebuilt by loadSubstyles; it is not saved, and its order
     * decides the colors returned by getSubstyleColor.
     */
    ArrayList<String> substyles;

    /**
     * Reads the complete tree from the file, substyles included.
     */
    public Style(File file) throws IOException {
        pathToLocalFile = file;
        load(false);
    }

    /**
     * With loadWithoutSubstyles true each instrument's substyle array is skipped, so every
     * InstrumentNotes has an empty substyle list and the name list ends up empty too.
     */
    public Style(File file, boolean loadWithoutSubstyles) throws IOException {
        pathToLocalFile = file;
        load(loadWithoutSubstyles);
    }

    // This constructor is to be used to instantiate a new style file
    public Style(String name, Context context) throws IOException {
        // Settings must be initialised before its localStylesDir is used to build the file path.
        Settings.init(context);
        generateStyleID();
        // The file name is the random id with the .b2pstyle extension.
        pathToLocalFile = new File(Settings.localStylesDir, id + ".b2pstyle");
        this.name = name;
        // Empty strings rather than null, because save passes these fields straight to the JSON
        // writer and load reads them back with nextString.
        author = "";
        genre = "";
        description = "";
        tempoRange = "";
        swing = false;
        calLastEditDate = Calendar.getInstance();
        instrumentNotes = new ArrayList<InstrumentNotes>();
        instruments = new ArrayList<Instrument>();
        recommendedBarTimes = new ArrayList<Bar.BarTime>();
        substyles = new ArrayList<String>();
        // The file is written at once, so the new style exists on disk before the caller edits it.
        save();
    }

    /**
     * Leaves every field null; the old-format parser uses it and fills the fields itself.
     */
    public Style() {
    }

    /**
     * Returns a color associated with a substyle
     */
    public int getSubstyleColor(String substyle) {
        // indexOf gives -1 for a name not in substyles, and -1 % 9 is -1 in Java, so that name
        // falls through to DKGRAY. Indexes past 8 wrap around: index 10 gives 10 % 9 = 1, which is
        // red.
        final int substyleIndex = substyles.indexOf(substyle);
        switch (substyleIndex % 9) {
            case 0:
                return Color.rgb(0, 0, 255); // Blue
            case 1:
                return Color.rgb(255, 0, 0); // Red
            case 2:
                return Color.rgb(0, 153, 0); // Green
            case 3:
                return Color.rgb(32, 32, 32); // Black
            case 4:
                return Color.rgb(204, 0, 102); // Magenta
            case 5:
                return Color.rgb(102, 51, 0); // Brown
            case 6:
                return Color.rgb(0, 102, 102);// Turquoise
            case 7:
                return Color.rgb(255, 128, 0); // Orange
            case 8:
                return Color.rgb(128, 128, 128); // Grey
        }
        return Color.DKGRAY;
    }

    public void loadSubstyles() {
        // Collects names across all instruments in first-seen order, each once: if drums and bass
        // both have substyles A and B, the list is A, B. instrumentNotes must be set before this
        // runs.
        substyles = new ArrayList<String>();
        for (InstrumentNotes in : instrumentNotes)
            for (InstrumentNotes.Substyle sub : in.substyles)
                if (!substyles.contains(sub.name))
                    substyles.add(sub.name);
    }

    /**
     * Calculates the different bar times that are available within a particular substyle
     * (all substyles if it is null or empty)
     */
    public ArrayList<Bar.BarTime> getSupportedBarTimes(String substyle) {
        // Null is treated like the empty string, which the loop below takes to mean every
        // substyle.
        if (substyle == null)
            substyle = "";
        // contains uses the equals method of Bar.BarTime, so a bar time shared by several bar
        // styles appears once; order follows the first appearance in the tree.
        ArrayList<Bar.BarTime> barTimes = new ArrayList<Bar.BarTime>();
        // Traverse the hierarchy for available bar times
        for (InstrumentNotes in : instrumentNotes)
            for (InstrumentNotes.Substyle sub : in.substyles)
                if (sub.name.equals(substyle) || substyle.length() == 0)  // Look only in suitable substyles
                    for (InstrumentNotes.Substyle.BarStyle bar : sub.barStyles)
                        if (!barTimes.contains(bar.barTime))
                            barTimes.add(bar.barTime);
        return barTimes;
    }

    /**
     * Calculates the splittings which are compatible with a certain bar
     */
    public ArrayList<Float> getCompatibleBarSplittings(Bar bar, String substyle) {
        // A splitting is a supported bar time of the substyle that fits a whole number of times
        // into the given bar and is also on the fixed list below.
        ArrayList<Bar.BarTime> barTimes = getSupportedBarTimes(substyle);
        ArrayList<Float> compatibleSplittings = new ArrayList<Float>();
        // Lengths as numerator divided by denominator; only these can be returned.
        List<Float> acceptableSplittings = Arrays.asList(1.0f, 0.5f, 0.25f, 0.125f, 0.0625f, 0.03125f, 0.375f, 0.75f);

        // The bar length as a fraction: 4/4 gives 1.0 and 6/8 gives 0.75.
        float length = (float) bar.barTime.numerator / (float) bar.barTime.denominator;
        float numberOfBars;
        for (Bar.BarTime bart : barTimes) {
            numberOfBars = length / ((float) bart.numerator / (float) bart.denominator);
            // Whole-number test by comparing with the truncated value. For a 4/4 bar, a 1/4 bar
            // time gives 1.0 / 0.25 = 4 and is kept, while a 3/4 bar time gives 1.333 and is
            // skipped.
            if (numberOfBars == (int) numberOfBars) {
                // The splitting must be one of the acceptable splittings
                Float splitting = (float) bart.numerator / (float) bart.denominator;
                // A value that passes the whole-number test is still dropped when it is not in
                // acceptableSplittings, and it is added once even if several bar times yield it,
                // as 2/8 and 1/4 both give 0.25.
                if (!compatibleSplittings.contains(splitting) && acceptableSplittings.contains(splitting))
                    compatibleSplittings.add(splitting);
            }
        }
        return compatibleSplittings;
    }

    private void generateStyleID() {
        // Create a random ID
        SecureRandom random = new SecureRandom();
        // Two 130-bit random numbers are written in base 32 and joined; each gives at most 26
        // characters, fewer when its leading digits are zero, so the id is up to 52 characters
        // long.
        id = new BigInteger(130, random).toString(32);
        id += new BigInteger(130, random).toString(32);
    }

    /**
     * Converts a style file in the old text format into a Style object
     */
    public static Style parseFromOldStyleFileFormat(File file) throws IOException {
        // The file is read line by line while state counts the open blocks: 0 before style, 1 in
        // style, 2 in an instrument, 3 in a substyle, 4 in a bar style, 5 in a condition. A line
        // opening a block raises it and any line starting with "end " lowers it, so a block must
        // be closed by an end line before a sibling can start.
        Style style = new Style();
        // The file name must contain a dot; a file named jazz.sty is given the name jazz.
        style.name = file.getName().substring(0, file.getName().lastIndexOf('.')); // File name without extension is used as name
        style.generateStyleID();
        style.swing = false;
        // A file may lack any of these lines; saved as null they could not be loaded again.
        style.genre = "";
        style.description = "";
        style.tempoRange = "";
        style.instrumentNotes = new ArrayList<InstrumentNotes>();
        style.instruments = new ArrayList<Instrument>();
        style.pathToLocalFile = file;
        // The new path is the old file name plus ".new". save() replaces whatever is at
        // pathToLocalFile, so saving the converted style never removes the source file.
        style.pathToLocalFile = new File(file.getAbsolutePath() + ".new");
        style.calLastEditDate = Calendar.getInstance();

        style.recommendedBarTimes = new ArrayList<Bar.BarTime>();

        InputStream is = new FileInputStream(file);
        BufferedReader r = new BufferedReader(new InputStreamReader(is));

        String line = null;
        String tr; // trimmed line
        String trl; // trimmed line lower case
        int state = 0; // nesting level of the block currently read

        Instrument i;
        InstrumentNotes in;
        InstrumentNotes.Substyle sub;
        InstrumentNotes.Substyle.BarStyle bar;
        InstrumentNotes.Substyle.BarStyle.Condition c;

        // These placeholders give each variable a value before the loop, which Java's
        // definite-assignment rule needs because the variables are read in later iterations; the
        // real objects replace them as their blocks start.
        i = new Instrument();
        in = new InstrumentNotes(i);
        sub = new InstrumentNotes.Substyle("");
        bar = new InstrumentNotes.Substyle.BarStyle("", 0, 0, new Bar.BarTime());
        c = new InstrumentNotes.Substyle.BarStyle.Condition();
        try {
            do {
                line = r.readLine();
                if (line != null) {
                    tr = line.trim();
                    // Keys are matched in lower case; the style properties take their values from
                    // tr and keep their case, while bar style, condition and playnote fields are
                    // parsed from trl and end up in lower case.
                    trl = line.trim().toLowerCase();
                    switch (state) {
                        case 0:
                            if (trl.equals("style"))
                                state++;
                            break;
                        case 1: // When a style line has begun
                            if (trl.startsWith("genre"))
                                style.genre = tr.substring(9, trl.length() - 1);
                            if (trl.startsWith("description"))
                                style.description = tr.substring(15, trl.length() - 1);
                            if (trl.startsWith("recommandedtempo"))
                                style.tempoRange = tr.substring(20, trl.length() - 1);
                            if (trl.startsWith("author"))
                                style.author = tr.substring(10, trl.length() - 1);
                            if (trl.startsWith("instrument(")) {
                                // Create instrument instances
                                state++;
                                // The bracket content is split on commas: item 0 gives the name,
                                // item 1 the MIDI id and item 3 the volume, each with its first
                                // and last characters removed. The new Instrument is shared by the
                                // instruments list and its InstrumentNotes, so a drums flag set
                                // later shows in both.
                                String[] items = extractBracketsContent(tr).split(",");
                                i = new Instrument();
                                i.name = extractParenthesisContent(items[0]);
                                i.midiID = Integer.parseInt(extractParenthesisContent(items[1]));
                                i.volume = Integer.parseInt(extractParenthesisContent(items[3]));
                                in = new InstrumentNotes(i);
                                style.instruments.add(i);
                                style.instrumentNotes.add(in);
                            }
                            break;
                        case 2:
                            if (trl.startsWith("substyle(")) {
                                // The substyle name is the bracket content with its outer
                                // characters removed; the substyle joins the instrument read most
                                // recently.
                                String name = extractParenthesisContent(extractBracketsContent(tr));
                                sub = new InstrumentNotes.Substyle(name);
                                in.substyles.add(sub);
                                state++;
                            }
                            break;
                        case 3:
                            if (trl.startsWith("barstyle(")) {
                                // Items are id, probability, bar count and time; the id and time
                                // lose their outer characters, while the two numbers are parsed as
                                // they stand.
                                String[] items = extractBracketsContent(trl).split(",");
                                String id = extractParenthesisContent(items[0]);
                                int probability = Integer.parseInt(items[1]);
                                int barsCount = Integer.parseInt(items[2]);
                                String timeString = extractParenthesisContent(items[3]);

                                bar = new InstrumentNotes.Substyle.BarStyle(id, probability, barsCount, new Bar.BarTime(timeString));
                                sub.barStyles.add(bar);
                                state++;
                            }
                            break;
                        case 4: // A condition inside a bar style
                            // Start fetching a condition which is not else.
                            if (trl.startsWith("condition(")) {
                                state++;
                                // Empty brackets give a condition whose comparator is null, the
                                // same result as text without any comparator further down.
                                if (extractBracketsContent(trl).trim().length() == 0) {
                                    c = InstrumentNotes.Substyle.BarStyle.Condition.createEmptyCondition();
                                    bar.conditions.add(c);
                                } else {
                                    c = new InstrumentNotes.Substyle.BarStyle.Condition();
                                    String condition = extractBracketsContent(trl).trim();
                                    // Start extracting the individual bits
                                    String leftSide, rightSide;
                                    // The != case is tested first because such text also contains
                                    // =. Example: currentchord.type != (m7) gives the left side
                                    // currentchord.type and the right side m7 once the parentheses
                                    // are removed.
                                    if (condition.contains("!=")) {
                                        leftSide = condition.substring(0, condition.indexOf("!")).trim();
                                        rightSide = condition.substring(condition.indexOf("=") + 1).trim();

                                        // Create the data object
                                        c.comparator = InstrumentNotes.Substyle.BarStyle.Condition.Comparator.NOT_EQUAL;
                                        c.conditionType = InstrumentNotes.Substyle.BarStyle.Condition.ConditionType.NORMAL;
                                        c.rightSideValue = extractParenthesisContent(rightSide);
                                        // Act depending on the left side
                                        if (leftSide.equals("currentchord.type"))
                                            c.leftSideValue = InstrumentNotes.Substyle.BarStyle.Condition.LeftSideValue.CURRENT_CHORD_TYPE;
                                    } else if (condition.contains("=")) {
                                        leftSide = condition.substring(0, condition.indexOf("=")).trim();
                                        rightSide = condition.substring(condition.indexOf("=") + 1).trim();

                                        // Create the data object
                                        c.comparator = InstrumentNotes.Substyle.BarStyle.Condition.Comparator.EQUAL;
                                        c.conditionType = InstrumentNotes.Substyle.BarStyle.Condition.ConditionType.NORMAL;
                                        c.rightSideValue = extractParenthesisContent(rightSide);
                                        // Act depending on the left side
                                        if (leftSide.equals("currentchord.type"))
                                            c.leftSideValue = InstrumentNotes.Substyle.BarStyle.Condition.LeftSideValue.CURRENT_CHORD_TYPE;
                                    } else { // no comparator in it
                                        c = InstrumentNotes.Substyle.BarStyle.Condition.createEmptyCondition();
                                    }
                                    // Whichever branch built it, the condition joins the bar style
                                    // read most recently; a left side other than currentchord.type
                                    // leaves leftSideValue null.
                                    bar.conditions.add(c);
                                }
                            }
                            // An else condition is a condition without comparator marked ELSE, and
                            // its bracket content is not read. Both branches raise state, so the
                            // playnote lines that follow land in c.
                            if (trl.startsWith("else condition(")) {
                                c = InstrumentNotes.Substyle.BarStyle.Condition.createEmptyCondition();
                                c.conditionType = InstrumentNotes.Substyle.BarStyle.Condition.ConditionType.ELSE;
                                state++;
                                bar.conditions.add(c);
                            }
                            break;
                        case 5:
                            if (trl.startsWith("playnote(")) {
                                // Item 0 names the note source and type, item 1 the play mode,
                                // items 2 to 5 the start and duration; no volume is read from the
                                // line, so 100 is used.
                                InstrumentNotes.Substyle.BarStyle.Tone p = new InstrumentNotes.Substyle.BarStyle.Tone();
                                p.volume = 100;
                                String[] items = extractBracketsContent(trl).split(",");

                                p.startUnit = Integer.parseInt(items[2]);
                                p.startPos = Integer.parseInt(items[3]);
                                p.durationUnit = Integer.parseInt(items[4]);
                                p.durationPos = Integer.parseInt(items[5]);

                                // CURRENT_CHORD stays when item 0 starts with none of the three
                                // source prefixes below.
                                p.noteSource = InstrumentNotes.Substyle.BarStyle.Tone.NoteSource.CURRENT_CHORD;
                                if (items[0].startsWith("currentchord"))
                                    p.noteSource = InstrumentNotes.Substyle.BarStyle.Tone.NoteSource.CURRENT_CHORD;
                                if (items[0].startsWith("lastchord"))
                                    p.noteSource = InstrumentNotes.Substyle.BarStyle.Tone.NoteSource.LAST_CHORD;
                                if (items[0].startsWith("nextchord"))
                                    p.noteSource = InstrumentNotes.Substyle.BarStyle.Tone.NoteSource.NEXT_CHORD;
                                // Determine the note type from the part after the note source
                                items[0] = items[0].substring(items[0].indexOf(".") + 1).trim(); // remove the first part (currentchord)
                                p.noteType = InstrumentNotes.Substyle.BarStyle.Tone.NoteType.ALL_TONES;
                                // alltoneswobass is tested before alltones because it begins with
                                // that text.
                                if (items[0].startsWith("alltoneswobass"))
                                    p.noteType = InstrumentNotes.Substyle.BarStyle.Tone.NoteType.ALL_TONES_WO_BASS;
                                else if (items[0].startsWith("alltones") || items[0].startsWith("allnotes"))
                                    p.noteType = InstrumentNotes.Substyle.BarStyle.Tone.NoteType.ALL_TONES;
                                else if (items[0].startsWith("note(")) { // Search for a specific tone
                                    p.noteType = InstrumentNotes.Substyle.BarStyle.Tone.NoteType.TONE;
                                    // Example: note(3) yields val1 = 3.
                                    p.val1 = Integer.parseInt(extractBracketsContent(items[0]));
                                } else if (items[0].startsWith("bassnote"))
                                    p.noteType = InstrumentNotes.Substyle.BarStyle.Tone.NoteType.BASS_TONE;
                                else if (items[0].startsWith("addnote(")) { // Search for a specific tone
                                    p.noteType = InstrumentNotes.Substyle.BarStyle.Tone.NoteType.ADD_TONE;
                                    // Example: addnote(9-1) yields val1 = 9 and val2 = 1; the text
                                    // must contain a dash for temp[1] to exist.
                                    String[] temp = extractBracketsContent(items[0]).trim().split("-");
                                    p.val1 = Integer.parseInt(temp[0]); // Note to add
                                    p.val2 = Integer.parseInt(temp[1]);
                                } else { // Otherwise the entry is a list of drum sounds
                                    // Any other text is read as dash-separated drum numbers and
                                    // marks the instrument currently being read as drums: 12-14
                                    // gives drumSounds {12, 14}.
                                    i.drums = true;
                                    String[] sounds = items[0].split("-");
                                    p.drumSounds = new int[sounds.length];
                                    for (int k = 0; k < sounds.length; k++)
                                        p.drumSounds[k] = Integer.parseInt(sounds[k]);
                                }

                                // Now the different strategies for select a note:
                                if (items[1].startsWith("playmode.nearinrange")) {
                                    p.playbackRange = InstrumentNotes.Substyle.BarStyle.Tone.PlaybackRange.NEAR_IN_RANGE;
                                    // items[1] is overwritten with the range text, so none of the later
                                    // "playmode." checks can match this entry.
                                    items[1] = extractBracketsContent(items[1]);
                                    // The range is one number or two joined by a dash: (48-72)
                                    // gives 48 to 72, while (60) gives 60 to 60.
                                    String[] range = items[1].split("-");
                                    p.rangeFrom = Integer.parseInt(range[0]);
                                    if (range.length == 1) p.rangeTo = Integer.parseInt(range[0]);
                                    else p.rangeTo = Integer.parseInt(range[1]);
                                }
                                if (items[1].startsWith("playmode.higher"))
                                    p.playbackRange = InstrumentNotes.Substyle.BarStyle.Tone.PlaybackRange.HIGHER;
                                if (items[1].startsWith("playmode.lower"))
                                    p.playbackRange = InstrumentNotes.Substyle.BarStyle.Tone.PlaybackRange.LOWER;
                                // widerange reads its range the same way as nearinrange.
                                if (items[1].startsWith("playmode.widerange")) {
                                    p.playbackRange = InstrumentNotes.Substyle.BarStyle.Tone.PlaybackRange.WIDE_RANGE;
                                    items[1] = extractBracketsContent(items[1]);
                                    String[] range = items[1].split("-");
                                    p.rangeFrom = Integer.parseInt(range[0]);
                                    if (range.length == 1) p.rangeTo = Integer.parseInt(range[0]);
                                    else p.rangeTo = Integer.parseInt(range[1]);
                                }
                                // A play mode matching none of these prefixes leaves playbackRange
                                // null.
                                if (items[1].startsWith("playmode.lastnote"))
                                    p.playbackRange = InstrumentNotes.Substyle.BarStyle.Tone.PlaybackRange.LAST_TONE;

                                // The tone goes to the condition opened most recently.
                                c.tones.add(p);
                            }
                            break;
                    }
                    // Checked after the switch for every line, so an end line closes the innermost
                    // open block at any level.
                    if (trl.startsWith("end "))
                        state--;
                }
            } while (line != null);
        } finally {
            // The reader and stream are closed after the whole file has been read, and also when
            // a line cannot be parsed.
            r.close();
            is.close();
        }

        // Derived once from the parsed genre; a style without a genre line keeps swing false.
        if (style.genre.equalsIgnoreCase("jazz"))
            style.swing = true;
        // A missing author line leaves the field null, so a fixed default name is filled in.
        if (style.author == null) // no author line
            style.author = "Sam Example";

        // Builds the substyle name list from the parsed tree; nothing is written here, so the
        // caller decides when to save to the .new path.
        style.loadSubstyles();
        return style; // return the new Style
    }

    private void load(boolean loadWithoutSubstyles) throws IOException {
        // The stream is opened before the try, and closing the reader in finally also closes the
        // stream beneath it.
        JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(pathToLocalFile)));
        // The lists are replaced, so loading again does not append to earlier content.
        instrumentNotes = new ArrayList<InstrumentNotes>();
        instruments = new ArrayList<Instrument>();
        recommendedBarTimes = new ArrayList<Bar.BarTime>();
        // Starts from now; the file's lastEditDate, when present, overwrites it below.
        calLastEditDate = Calendar.getInstance();
        // The names are defined at the outgoing JSON file
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                // Each name must be consumed by a matching branch, since JsonReader needs a value
                // to be read or skipped before the next name; the names handled are those save
                // writes.
                String objectName = reader.nextName();
                // Get style object
                if (objectName.equals("style")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String fieldName = reader.nextName();
                        if (fieldName.equals("name")) name = reader.nextString();
                        if (fieldName.equals("author")) author = reader.nextString();
                        if (fieldName.equals("description")) description = reader.nextString();
                        if (fieldName.equals("id")) id = reader.nextString();
                        if (fieldName.equals("genre")) genre = reader.nextString();
                        if (fieldName.equals("lastEditDate")) calLastEditDate.setTimeInMillis(reader.nextLong());
                        if (fieldName.equals("tempoRange")) tempoRange = reader.nextString();
                        if (fieldName.equals("swing")) swing = reader.nextBoolean();
                        if (fieldName.equals("instruments")) {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                // Add the InstrumentNotes which includes recursion over Substyles, BarStyles, etc.
                                instrumentNotes.add(new InstrumentNotes(reader, loadWithoutSubstyles));
                            }
                            reader.endArray();
                        }
                        if (fieldName.equals("recommendedBarTimes")) {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                recommendedBarTimes.add(new Bar.BarTime(reader.nextString()));
                            }
                            reader.endArray();
                        }
                    }
                    reader.endObject();
                }
            }
            reader.endObject();
        } finally {
            reader.close();
        }
        // Save the instruments in the style for comparison
        for (InstrumentNotes in : instrumentNotes)
            instruments.add(in.instrument);
        // With loadWithoutSubstyles the tree holds no substyles, so this leaves the name list
        // empty.
        loadSubstyles();
    }

    // This saves the Style as file and overwrites an existing file. It is written to a temporary
    // file first, which replaces the old file only once it is complete, so a failed write keeps
    // the old file.
    public void save() throws IOException {
        // The .tmp file sits next to the target in the same directory, so the rename stays within
        // one folder.
        File tempFile = new File(pathToLocalFile.getPath() + ".tmp");
        // Genereate random id if necessary
        if (id == null || id.length() == 0) {
            generateStyleID();
        }
        // Save date and write JSON file
        calLastEditDate = Calendar.getInstance();
        // try-with-resources closes and flushes the writer before the rename below, so only a
        // fully written file is moved.
        try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(new FileOutputStream(tempFile)))) {
            writer.beginObject();
            writer.name("style");
            writer.beginObject();
            // The key names and nesting here must match what load and the nested JSON constructors
            // read.
            writer.name("name").value(name);
            writer.name("author").value(author);
            writer.name("description").value(description);
            writer.name("id").value(id);
            writer.name("genre").value(genre);
            writer.name("tempoRange").value(tempoRange);
            writer.name("lastEditDate").value(calLastEditDate.getTimeInMillis());
            writer.name("swing").value(swing);
            writer.name("instruments");
            writer.beginArray();
            for (Style.InstrumentNotes in : instrumentNotes)
                in.writeJSON(writer); // This is a recursive function call.
            writer.endArray();
            writer.name("recommendedBarTimes").beginArray();
            // Bar times are written as the text from toString, which load parses with the BarTime
            // string constructor.
            for (Bar.BarTime bt : recommendedBarTimes)
                writer.value(bt.toString());
            writer.endArray();
            writer.endObject();
            writer.endObject();
        }
        // File exists?
        if (pathToLocalFile.exists())
            pathToLocalFile.delete();
        // File.renameTo does not promise to replace an existing target, hence the delete above; a
        // failed rename is reported as IOException and the .tmp file stays where it is.
        if (!tempFile.renameTo(pathToLocalFile))
            throw new IOException("Cannot replace " + pathToLocalFile);
        // Refreshes the derived substyle names, since the tree may have been edited since it was
        // loaded.
        loadSubstyles();
    }

    // Utility functions
    private static String extractParenthesisContent(String s) {
        // Work with trims and empty strings as well.
        if (s.length() == 0) return s;
        // Removes the first and last characters of the trimmed text, whatever they are: (m7) gives
        // m7, and " (3) " gives 3.
        s = s.trim();
        return s.substring(1, s.length() - 1);
    }

    private static String extractBracketsContent(String s) {
        // Returns the text inside each top-level pair of parentheses, joined, and keeps nested
        // parentheses: playnote(note(3),x) gives note(3),x, and a(b)c(d) gives bd. Text without
        // any opening parenthesis gives the empty string.
        String output = "";
        int openBrackets = 0;
        for (int i = 0; i < s.length(); i++) {
            if (openBrackets == 0 && s.charAt(i) == '(') {
                openBrackets++;
                continue;
            }
            if (openBrackets == 1 && s.charAt(i) == ')') {
                openBrackets--;
                continue;
            }
            if (openBrackets >= 1) {
                if (s.charAt(i) == '(')
                    openBrackets++;
                if (s.charAt(i) == ')')
                    openBrackets--;
                output += s.charAt(i);
            }
        }
        return output;
    }

    /**
     * The notes of one instrument, grouped by substyle.
     */
    public static class InstrumentNotes {

        /**
         * The same object that Style.instruments holds when built by load or the old-format
         * parser.
         */
        Instrument instrument;
        /**
         * Substyles of this instrument; empty when the style was loaded without substyles.
         */
        ArrayList<Substyle> substyles;

        public InstrumentNotes(Instrument instrument) {
            this.instrument = instrument;
            this.substyles = new ArrayList<Substyle>();
        }

        /**
         * Fills a fresh Instrument from the JSON object; the substyles array is either parsed or
         * passed over with skipValue, which still consumes it so the next name can be read.
         */
        public InstrumentNotes(JsonReader reader, boolean loadWithoutSubstyles) throws IOException {
            this.instrument = new Instrument();
            this.substyles = new ArrayList<Substyle>();

            reader.beginObject();
            while (reader.hasNext()) {
                String tempName = reader.nextName();
                if (tempName.equals("name"))
                    instrument.name = reader.nextString();
                if (tempName.equals("midiID"))
                    instrument.midiID = reader.nextInt();
                if (tempName.equals("drums"))
                    instrument.drums = reader.nextBoolean();
                if (tempName.equals("volume"))
                    instrument.volume = reader.nextInt();

                if (tempName.equals("substyles") && (!loadWithoutSubstyles)) {
                    reader.beginArray();
                    while (reader.hasNext())
                        substyles.add(new Substyle(reader));
                    reader.endArray();
                } else if (tempName.equals("substyles"))
                    reader.skipValue();
            }
            reader.endObject();
        }

        /**
         * Writes the keys that the JSON constructor reads, then each substyle inside an array.
         */
        private void writeJSON(JsonWriter writer) throws IOException {
            writer.beginObject();
            writer.name("name").value(this.instrument.name);
            writer.name("midiID").value(instrument.midiID);
            writer.name("drums").value(instrument.drums);
            writer.name("volume").value(instrument.volume);
            writer.name("substyles").beginArray();
            for (Style.InstrumentNotes.Substyle substyle : substyles)
                substyle.writeJSON(writer);
            writer.endArray();
            writer.endObject();
        }

        /**
         * A substyle for the instrument. It holds the bar styles that can be played in this substyle.
         */
        public static class Substyle {
            /**
             * The bar styles that are available at this substyle.
             */
            ArrayList<BarStyle> barStyles;
            String name; // The name of the substyle

            public Substyle(String name) {
                this.name = name;
                barStyles = new ArrayList<BarStyle>();
            }

            /**
             * Reads the name and the barstyles array; the key is the lower-case barstyles here and
             * in writeJSON, so both must change together.
             */
            public Substyle(JsonReader reader) throws IOException {
                barStyles = new ArrayList<BarStyle>();
                reader.beginObject();
                while (reader.hasNext()) {
                    String tempName = reader.nextName();
                    if (tempName.equals("name"))
                        name = reader.nextString();
                    if (tempName.equals("barstyles")) {
                        reader.beginArray();
                        while (reader.hasNext())
                            barStyles.add(new BarStyle(reader));
                        reader.endArray();
                    }
                }
                reader.endObject();
            }

            private void writeJSON(JsonWriter writer) throws IOException {
                writer.beginObject();
                writer.name("name").value(this.name);
                writer.name("barstyles").beginArray();
                for (BarStyle b : barStyles)
                    b.writeJSON(writer);
                writer.endArray();
                writer.endObject();
            }

            /**
             * A bar pattern of an instrument. It holds the conditions, each with the tones to play when it applies.
             */
            public static class BarStyle {
                // Identifier of the bar style
                String ID;
                // Probability with which this bar style is chosen
                int probability;
                // Number of bars this bar style spans
                int barsCount;
                // The bar time, i.e. 4/4
                Bar.BarTime barTime;

                // The conditions of this bar style, each with its own tones
                ArrayList<Condition> conditions;

                public BarStyle(String ID, int probability, int barsCount, Bar.BarTime barTime) {
                    this.ID = ID;
                    this.probability = probability;
                    this.barsCount = barsCount;
                    this.barTime = barTime;
                    this.conditions = new ArrayList<Condition>();
                }

                /**
                 * Reads the keys that writeJSON writes, including the lower-case id and bartime;
                 * the bar time is rebuilt from its text form.
                 */
                public BarStyle(JsonReader reader) throws IOException {
                    reader.beginObject();
                    conditions = new ArrayList<Condition>();
                    while (reader.hasNext()) {
                        String tempName = reader.nextName();
                        if (tempName.equals("id"))
                            ID = reader.nextString();
                        if (tempName.equals("probability"))
                            probability = reader.nextInt();
                        if (tempName.equals("barsCount"))
                            barsCount = reader.nextInt();
                        if (tempName.equals("bartime"))
                            barTime = new Bar.BarTime(reader.nextString());
                        if (tempName.equals("conditions")) {
                            reader.beginArray();
                            while (reader.hasNext())
                                conditions.add(new Condition(reader));
                            reader.endArray();
                        }
                    }
                    reader.endObject();
                }

                private void writeJSON(JsonWriter writer) throws IOException {
                    writer.beginObject();
                    writer.name("id").value(ID);
                    writer.name("probability").value(probability);
                    writer.name("barsCount").value(barsCount);
                    writer.name("bartime").value(barTime.toString());
                    writer.name("conditions").beginArray();
                    for (Condition c : conditions)
                        c.writeJSON(writer);
                    writer.endArray();
                    writer.endObject();
                }

                /**
                 * This class holds information about which notes should be played and how.
                 */
                public static class Tone {
                    // The chord the notes are taken from
                    NoteSource noteSource;
                    // Which notes of the source are chosen
                    NoteType noteType;
                    // How the pitch of the chosen notes is selected
                    PlaybackRange playbackRange;
                    float volume; // The percentual volume
                    int val1; // value depending on the note type
                    int val2; // value depending on the note type
                    int rangeFrom; // the range limits
                    int rangeTo; // the range limits
                    int startUnit; // start and duration within the bar
                    int startPos;
                    int durationUnit;
                    int durationPos;
                    int drumSounds[]; // Only set for drum instruments

                    /**
                     * Defaults for a new tone: pitch nearest within range, from all tones of the
                     * current chord, at volume 100; val and range fields stay 0 and drumSounds
                     * null.
                     */
                    public Tone(int startUnit, int startPos, int durationUnit, int durationPos) {
                        this.startPos = startPos;
                        this.startUnit = startUnit;
                        this.durationUnit = durationUnit;
                        this.durationPos = durationPos;
                        playbackRange = PlaybackRange.NEAR_IN_RANGE;
                        noteSource = NoteSource.CURRENT_CHORD;
                        noteType = NoteType.ALL_TONES;
                        volume = 100;
                    }

                    /**
                     * Matches the name written by writeJSON; unknown text falls back to
                     * CURRENT_CHORD. parseNoteType and parsePlaybackRange follow the same pattern
                     * with ALL_TONES and NEAR_IN_RANGE.
                     */
                    private NoteSource parseNoteSource(String s) {
                        if (s.equals(NoteSource.CURRENT_CHORD.toString()))
                            return NoteSource.CURRENT_CHORD;
                        if (s.equals(NoteSource.DRUMS.toString()))
                            return NoteSource.DRUMS;
                        if (s.equals(NoteSource.LAST_CHORD.toString()))
                            return NoteSource.LAST_CHORD;
                        if (s.equals(NoteSource.NEXT_CHORD.toString()))
                            return NoteSource.NEXT_CHORD;
                        return NoteSource.CURRENT_CHORD;
                    }

                    private NoteType parseNoteType(String s) {
                        if (s.equals(NoteType.ADD_TONE.toString()))
                            return NoteType.ADD_TONE;
                        if (s.equals(NoteType.ALL_TONES.toString()))
                            return NoteType.ALL_TONES;
                        if (s.equals(NoteType.ALL_TONES_WO_BASS.toString()))
                            return NoteType.ALL_TONES_WO_BASS;
                        if (s.equals(NoteType.BASS_TONE.toString()))
                            return NoteType.BASS_TONE;
                        if (s.equals(NoteType.TONE.toString()))
                            return NoteType.TONE;
                        // ABS_TONE is reached only from JSON; the old-format parser never sets it.
                        if (s.equals(NoteType.ABS_TONE.toString()))
                            return NoteType.ABS_TONE;
                        return NoteType.ALL_TONES;
                    }

                    private PlaybackRange parsePlaybackRange(String s) {
                        if (s.equals(PlaybackRange.HIGHER.toString()))
                            return PlaybackRange.HIGHER;
                        if (s.equals(PlaybackRange.LAST_TONE.toString()))
                            return PlaybackRange.LAST_TONE;
                        if (s.equals(PlaybackRange.LOWER.toString()))
                            return PlaybackRange.LOWER;
                        if (s.equals(PlaybackRange.NEAR_IN_RANGE.toString()))
                            return PlaybackRange.NEAR_IN_RANGE;
                        if (s.equals(PlaybackRange.WIDE_RANGE.toString()))
                            return PlaybackRange.WIDE_RANGE;
                        return PlaybackRange.NEAR_IN_RANGE;
                    }

                    /**
                     * Fields whose keys are missing keep Java defaults: null enums, zero numbers
                     * and null drumSounds.
                     */
                    public Tone(JsonReader reader) throws IOException {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String tempName = reader.nextName();
                            if (tempName.equals("noteSource"))
                                noteSource = parseNoteSource(reader.nextString());
                            if (tempName.equals("noteType"))
                                noteType = parseNoteType(reader.nextString());
                            if (tempName.equals("playbackRange"))
                                playbackRange = parsePlaybackRange(reader.nextString());
                            if (tempName.equals("val1"))
                                val1 = reader.nextInt();
                            if (tempName.equals("val2"))
                                val2 = reader.nextInt();
                            if (tempName.equals("rangeFrom"))
                                rangeFrom = reader.nextInt();
                            if (tempName.equals("rangeTo"))
                                rangeTo = reader.nextInt();
                            if (tempName.equals("startUnit"))
                                startUnit = reader.nextInt();
                            if (tempName.equals("startPos"))
                                startPos = reader.nextInt();
                            if (tempName.equals("durationUnit"))
                                durationUnit = reader.nextInt();
                            if (tempName.equals("durationPos"))
                                durationPos = reader.nextInt();
                            if (tempName.equals("volume"))
                                volume = reader.nextInt();
                            if (tempName.equals("drumSounds")) {
                                ArrayList<Integer> list = new ArrayList<>();
                                reader.beginArray();
                                while (reader.hasNext())
                                    list.add(reader.nextInt());
                                reader.endArray();
                                // The collected values are copied into an int array sized to the
                                // count read.
                                this.drumSounds = new int[list.size()];
                                for (int i = 0; i < list.size(); i++)
                                    drumSounds[i] = list.get(i);
                            }
                        }
                        reader.endObject();
                    }

                    /**
                     * Enums are stored by name so the parse methods above can map them back;
                     * drumSounds is written only when set, so a missing key reads back as null.
                     */
                    private void writeJSON(JsonWriter writer) throws IOException {
                        writer.beginObject();
                        writer.name("noteSource").value(noteSource.toString());
                        writer.name("noteType").value(noteType.toString());
                        writer.name("playbackRange").value(playbackRange.toString());
                        writer.name("val1").value(val1);
                        writer.name("val2").value(val2);
                        writer.name("rangeFrom").value(rangeFrom);
                        writer.name("rangeTo").value(rangeTo);
                        writer.name("startUnit").value(startUnit);
                        writer.name("startPos").value(startPos);
                        writer.name("durationUnit").value(durationUnit);
                        writer.name("durationPos").value(durationPos);
                        writer.name("volume").value(volume);
                        if (drumSounds != null) {
                            writer.name("drumSounds").beginArray();
                            for (int sound : drumSounds)
                                writer.value(sound);
                            writer.endArray();
                        }
                        writer.endObject();
                    }

                    /**
                     * The chord the notes are taken from.
                     */
                    enum NoteSource {
                        /**
                         * The chord currently playing.
                         */
                        CURRENT_CHORD,
                        /*
                         * The previous chord.
                         */
                        LAST_CHORD,
                        /*
                         * The next chord.
                         */
                        NEXT_CHORD,
                        /*
                         * Drum sounds instead of chord notes.
                         */
                        DRUMS
                    }

                    /**
                     * Saved by constant name, so renaming a constant makes stored values fall back
                     * to ALL_TONES on load.
                     */
                    enum NoteType {
                        /**
                         * All tones of the chord.
                         */
                        ALL_TONES,
                        /*
                         * All tones of the chord without the bass note.
                         */
                        ALL_TONES_WO_BASS,
                        /*
                         * The bass note of the chord.
                         */
                        BASS_TONE,
                        /*
                         * The tone with the number given in val1.
                         */
                        TONE,
                        /*
                         * An added note given in val1 and val2.
                         */
                        ADD_TONE,
                        /*
                         * A specific note, independent from the current chord.
                         */
                        ABS_TONE
                    }

                    /**
                     * Saved by constant name, so renaming a constant makes stored values fall back
                     * to NEAR_IN_RANGE on load.
                     */
                    enum PlaybackRange {
                        /**
                         * Choose a note nearest within the given range.
                         */
                        NEAR_IN_RANGE,
                        /*
                         * Choose a higher note.
                         */
                        HIGHER,
                        /*
                         * Choose a lower note.
                         */
                        LOWER,
                        /*
                         * Choose over a wide range.
                         */
                        WIDE_RANGE,
                        /*
                         * Play the last note.
                         */
                        LAST_TONE
                    }

                    /**
                     * Leaves all enums null; the old-format parser uses it and sets each field
                     * itself.
                     */
                    public Tone() {
                    }

                    /**
                     * Only the three enums are set; positions, ranges and volume stay 0.
                     */
                    public Tone(NoteSource noteSource, NoteType noteType, PlaybackRange playbackRange) {
                        this.noteSource = noteSource;
                        this.noteType = noteType;
                        this.playbackRange = playbackRange;
                    }
                }

                public static class Condition {

                    /**
                     * The old-format parser yields only CURRENT_CHORD_TYPE or null; a JSON file
                     * can carry any of these.
                     */
                    enum LeftSideValue {
                        CURRENT_CHORD_TYPE, LAST_CHORD_TYPE, NEXT_CHORD_TYPE, CURRENT_BAR_NO
                    }

                    enum ConditionType {
                        NORMAL, ELSE
                    }

                    /**
                     * A null comparator marks a condition without a test, as made by
                     * createEmptyCondition.
                     */
                    enum Comparator {
                        EQUAL, NOT_EQUAL
                    }

                    /**
                     * Always written, so it is present again after a reload.
                     */
                    ConditionType conditionType; // if else
                    /**
                     * Null for empty and else conditions; writeJSON then omits the key and the
                     * JSON constructor leaves it null.
                     */
                    Comparator comparator;
                    LeftSideValue leftSideValue;
                    String rightSideValue;
                    ArrayList<Tone> tones;

                    /**
                     * A default condition compares with EQUAL but has no left or right side yet.
                     */
                    public Condition() {
                        conditionType = ConditionType.NORMAL;
                        comparator = Comparator.EQUAL;
                        leftSideValue = null;
                        rightSideValue = null;
                        tones = new ArrayList<Tone>();
                    }

                    private ConditionType parseConditionType(String s) {
                        if (s.equals(ConditionType.ELSE.toString()))
                            return ConditionType.ELSE;
                        if (s.equals(ConditionType.NORMAL.toString()))
                            return ConditionType.NORMAL;
                        return ConditionType.NORMAL;
                    }

                    /**
                     * Any text other than NOT_EQUAL reads as EQUAL.
                     */
                    private Comparator parseComparator(String s) {
                        if (s.equals(Comparator.NOT_EQUAL.toString()))
                            return Comparator.NOT_EQUAL;
                        return Comparator.EQUAL;
                    }

                    private LeftSideValue parseLeftSideValue(String s) {
                        if (s.equals(LeftSideValue.CURRENT_CHORD_TYPE.toString()))
                            return LeftSideValue.CURRENT_CHORD_TYPE;
                        if (s.equals(LeftSideValue.NEXT_CHORD_TYPE.toString()))
                            return LeftSideValue.NEXT_CHORD_TYPE;
                        if (s.equals(LeftSideValue.LAST_CHORD_TYPE.toString()))
                            return LeftSideValue.LAST_CHORD_TYPE;
                        if (s.equals(LeftSideValue.CURRENT_BAR_NO.toString()))
                            return LeftSideValue.CURRENT_BAR_NO;
                        return LeftSideValue.CURRENT_CHORD_TYPE;
                    }

                    /**
                     * Fields absent from the object stay null because this constructor does not
                     * call the default one; that keeps a null comparator null across a save and a
                     * load.
                     */
                    public Condition(JsonReader reader) throws IOException {
                        reader.beginObject();
                        tones = new ArrayList<Tone>();
                        while (reader.hasNext()) {
                            String tempName = reader.nextName();
                            if (tempName.equals("conditionType"))
                                conditionType = parseConditionType(reader.nextString());
                            if (tempName.equals("comparator"))
                                comparator = parseComparator(reader.nextString());
                            if (tempName.equals("leftSideValue"))
                                leftSideValue = parseLeftSideValue(reader.nextString());
                            if (tempName.equals("rightSideValue"))
                                rightSideValue = reader.nextString();
                            if (tempName.equals("tones")) {
                                reader.beginArray();
                                while (reader.hasNext())
                                    tones.add(new Tone(reader));
                                reader.endArray();
                            }
                        }
                        reader.endObject();
                    }

                    /**
                     * Optional fields are omitted when null, which mirrors the JSON constructor.
                     */
                    private void writeJSON(JsonWriter writer) throws IOException {
                        writer.beginObject();
                        writer.name("conditionType").value(conditionType.toString());
                        if (comparator != null)
                            writer.name("comparator").value(comparator.toString());
                        if (leftSideValue != null)
                            writer.name("leftSideValue").value(leftSideValue.toString());
                        if (rightSideValue != null)
                            writer.name("rightSideValue").value(rightSideValue);
                        writer.name("tones").beginArray();
                        for (Tone t : tones)
                            t.writeJSON(writer);
                        writer.endArray();
                        writer.endObject();
                    }

                    /**
                     * Sets all four parts explicitly and starts with an empty tone list.
                     */
                    public Condition(ConditionType conditionType, Comparator comparator, LeftSideValue leftSideValue, String rightSideValue) {
                        this.conditionType = conditionType;
                        this.comparator = comparator;
                        this.leftSideValue = leftSideValue;
                        this.rightSideValue = rightSideValue;
                        tones = new ArrayList<Tone>();
                    }

                    /**
                     * Differs from new Condition() only in its null comparator.
                     */
                    public static Condition createEmptyCondition() {
                        Condition c = new Condition();
                        c.conditionType = ConditionType.NORMAL;
                        c.comparator = null;
                        c.tones = new ArrayList<Tone>();
                        return c;
                    }
                }
            }
        }
    }

    /**
     * A MIDI instrument used by the style.
     */
    public static class Instrument {
        String name; // Attribute: name
        int midiID; // MIDI program number
        /**
         * Set by load from JSON, or by the old-format parser when a tone lists drum sounds.
         */
        boolean drums; // Whether this is a drum instrument

        /**
         * Taken from the fourth item of an old-format instrument line, or from the volume key in
         * JSON.
         */
        int volume; // This is the general volume of the instrument
    }
}
