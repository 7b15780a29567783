/*
 * Runs JUnit tests under Robolectric against the app's model and renderer classes. They check
 * chord parsing and transposing, chord tone spelling, bar times and chord search, and
 * save-and-load round trips for projects and styles. They also cover conversion of old-format
 * projects and styles, condition choice and timing in the style renderer, ritardando, and file
 * name checks. setUp runs before every test and gives each test the application context and the
 * stock style loaded later by ID. Round-trip tests compare the strings the private describe
 * helpers build from the saved and the reloaded object, so any field describe leaves out goes
 * unchecked. Renderer tests build a one-instrument style in code with pianoStyle and absoluteTone
 * instead of reading one from disk.
 */
package com.garbelio.band2play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import com.garbelio.band2play.Style.InstrumentNotes;
import com.garbelio.band2play.Style.InstrumentNotes.Substyle;
import com.garbelio.band2play.Style.InstrumentNotes.Substyle.BarStyle;
import com.garbelio.band2play.Style.InstrumentNotes.Substyle.BarStyle.Condition;
import com.garbelio.band2play.Style.InstrumentNotes.Substyle.BarStyle.Tone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The model rules the jobs rest on: chord text, transposing, chord tones, bar times, the project
 * and style files, the old project format, condition matching in the renderer and file names.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Application context, set anew before each test and used for resources, strings, file
     * directories and the Project and Style constructors.
     */
    private Context context;

    @Before
    public void setUp() {
        // Robolectric's application object serves as the Context, and no activity is started.
        context = RuntimeEnvironment.getApplication();
        Settings.init(context); // copies the stock style aipsjd ("Jazz 1") out of the assets
    }

    // ---- Chord -------------------------------------------------------------------------------

    @Test
    public void chordTextIsSplitIntoRootSuffixAndBassAndPrintedBack() {
        // Lowercase input is normalized: root and slash bass come back capitalized, the suffix
        // keeps its case, and parsing the printed text again gives the same text.
        Chord chord = new Chord("f#m7/a");
        assertEquals("F#", chord.bassTone);
        assertEquals("m7", chord.additions);
        assertEquals("A", chord.extraBassTone);
        assertEquals("F#m7/A", chord.toString());
        assertEquals("F#m7/A", new Chord(chord.toString()).toString());

        chord = new Chord("Gmaj7");
        assertEquals("G", chord.bassTone);
        assertEquals("maj7", chord.additions);
        // Without a slash the extra bass is the empty string, not null.
        assertEquals("", chord.extraBassTone);
        assertEquals("Gmaj7", chord.toString());

        chord = new Chord("bb7/eb"); // a flat root keeps its flat sign
        assertEquals("Bb", chord.bassTone);
        assertEquals("7", chord.additions);
        assertEquals("Eb", chord.extraBassTone);

        chord = new Chord("");
        assertTrue(chord.isEmpty());
        assertEquals("", chord.toString());
        chord = new Chord("/a"); // no root, only a slash bass: an empty slot, as the chord selector gives
        assertTrue(chord.isEmpty());
        assertEquals("", chord.toString());

        // A lone '.' and a lone ':' are recognized by the two pause checks rather than read as
        // roots.
        assertTrue(new Chord(".").isAllInstrumentsPause());
        assertTrue(new Chord(":").isAllInstrumentsPauseExceptDrums());
    }

    /**
     * Keys count fifths from C, with flats negative and sharps positive, so keyNew - keyOld fifths
     * move each tone. From 0 to -3 is three fifths down, which is a minor third up in pitch: G7/B
     * becomes Bb7/D.
     */
    @Test
    public void transposeMovesRootAndBassByFifthsWithTheKeysSpelling() {
        // key C (0) -> Eb (-3): flats
        assertEquals("Eb", transposed("C", 0, -3, false));
        assertEquals("Bb7/D", transposed("G7/B", 0, -3, false));
        assertEquals("Am", transposed("F#m", 0, -3, false));
        assertEquals("Ab", transposed("F", 0, -3, false));
        // key C (0) -> E (4): sharps
        assertEquals("G#m7", transposed("Em7", 0, 4, false));
        // Four fifths up is a major third up in pitch, so Bb (10) + 4 gives 2, spelled D in a
        // sharp key.
        assertEquals("D", transposed("Bb", 0, 4, false));
        assertEquals("A#/C#", transposed("F#/A", 0, 4, false));
        // and back again
        assertEquals("C", transposed("E", 4, 0, false));
        // beyond B# and below Fb: respelled as the natural of the same pitch, flag raised
        assertEquals("A", transposed("E#", 0, 4, true));   // E# (F) + major third
        // Fb is pitch 4, and -5 fifths is -35 semitones, which is +1 modulo 12. That gives 5,
        // spelled F.
        assertEquals("F", transposed("Fb", 0, -5, true));  // Fb (E) + half tone
        // beyond +-17 the position wraps by 12 and keeps the pitch
        assertEquals("C#", transposed("B#", 0, 7, false)); // B# (C) moved to key C#
        // -14 fifths is -98 semitones, which is +2 modulo 12. E becomes D, and the flag is raised.
        assertEquals("D", transposed("Fb", 7, -7, true));  // Fb (E) moved from C# to Cb
        // pauses and empty slots stay as they are
        assertEquals(".", transposed(".", 0, 3, false));
        assertEquals(":", transposed(":", 0, 3, false));
        assertEquals("", transposed("", 0, 3, false));
        // a root that is no tone name stays as it is
        assertEquals("%", transposed("%", 0, 3, false));
    }

    /**
     * Transposes the chord parsed from text and returns its printed form. The one-element array is
     * the out-parameter transpose sets when it respelled a tone, and its value is asserted against
     * flagExpected before returning.
     */
    private static String transposed(String text, int keyOld, int keyNew, boolean flagExpected) {
        Chord chord = new Chord(text);
        boolean[] hasFlatsOrSharps = new boolean[1];
        chord.transpose(keyOld, keyNew, hasFlatsOrSharps);
        assertEquals(text + " flag", flagExpected, hasFlatsOrSharps[0]);
        return chord.toString();
    }

    // ---- ChordDefinitions ----------------------------------------------------------------------

    @Test
    public void chordTonesFollowRootSuffixAndSlashBass() {
        // pitch classes (C = 0), chord root first, a slash bass in front
        assertEquals("[0, 4, 7]", pitchClasses("C"));
        assertEquals("[9, 0, 4, 7]", pitchClasses("Am7"));
        assertEquals("[7, 11, 2, 5]", pitchClasses("G7"));
        assertEquals("[11, 2, 5]", pitchClasses("Bdim"));
        assertEquals("[2, 7, 9]", pitchClasses("Dsus4"));
        assertEquals("[3, 7, 10, 2]", pitchClasses("Ebmaj7"));
        // The slash bass E (4) goes in front of the C triad, so E appears twice.
        assertEquals("[4, 0, 4, 7]", pitchClasses("C/E"));
        // A (9) goes in front, then the F# minor seventh: F# = 6, A = 9, C# = 1, E = 4.
        assertEquals("[9, 6, 9, 1, 4]", pitchClasses("F#m7/A"));
        assertEquals("[0, 3, 6, 9]", pitchClasses("Cdim7"));   // diminished seventh: B double flat
        assertEquals("[0, 2, 7, 10]", pitchClasses("Csus27")); // flat seventh like the other sus sevenths
        // Read as root Bb with suffix 5, giving the fifth F = 5.
        assertEquals("[10, 5, 10]", pitchClasses("Bb5"));     // a power chord on Bb, not B with a flat fifth
        // a half tone up from a double flat or a double sharp
        ChordDefinitions.ToneInfo seventh = ChordDefinitions.getChordTones(new Chord("Cdim7"))[3];
        // addHalfTones shifts a spelled tone. The checks below show that a double flat or double
        // sharp plus one half tone lands on the right pitch class.
        seventh.addHalfTones(1);
        assertEquals(10, seventh.getMidiToneHeight() % 12); // Bbb + 1 = Bb
        ChordDefinitions.ToneInfo[] augmented = ChordDefinitions.getChordTones(new Chord("A#aug")); // A#, C##, E##
        augmented[1].addHalfTones(1);
        augmented[2].addHalfTones(1);
        assertEquals(3, augmented[1].getMidiToneHeight() % 12); // C## + 1 = D#
        assertEquals(7, augmented[2].getMidiToneHeight() % 12); // E## + 1 = G
        // spelled as written: F# is degree 4 sharp, not Gb
        ChordDefinitions.ToneInfo root = ChordDefinitions.getChordTones(new Chord("F#", "m7"))[0];
        // toneNumber counts letter degrees from C as 1, so F is 4, and accidental 1 is one sharp.
        assertEquals(4, root.toneNumber);
        assertEquals(1, root.accidental);
        // not understood: a one-element result
        assertEquals(1, ChordDefinitions.getChordTones(new Chord("C", "xyz")).length);
        assertEquals(1, ChordDefinitions.getChordTones(new Chord("")).length);

        // every root and suffix the chord selector offers is understood, but for one: the #13 of
        // A# would be F triple sharp, past the double accidentals the spelling allows
        ArrayList<String> notUnderstood = new ArrayList<>();
        // Crosses every non-empty root in bassTones with every suffix in additionals and collects
        // each pair that gives fewer than two tones. Exactly one such pair is expected.
        for (String rootName : context.getResources().getStringArray(R.array.bassTones))
            for (String suffix : context.getResources().getStringArray(R.array.additionals))
                if (rootName.length() > 0 && ChordDefinitions.getChordTones(new Chord(rootName, suffix)).length < 2)
                    notUnderstood.add(rootName + suffix);
        assertEquals("[A#maj7#13]", notUnderstood.toString());
        assertEquals(1, ChordDefinitions.getChordTones(new Chord("A#maj7#13/C")).length); // with a slash bass too
    }

    /**
     * Maps each chord tone to its pitch class (MIDI height modulo 12, C = 0) and prints them in
     * tone order, so both the ordering and the prepended slash bass are checked.
     */
    private static String pitchClasses(String chordText) {
        ChordDefinitions.ToneInfo[] tones = ChordDefinitions.getChordTones(new Chord(chordText));
        int[] classes = new int[tones.length];
        for (int i = 0; i < tones.length; i++)
            classes[i] = tones[i].getMidiToneHeight() % 12;
        return Arrays.toString(classes);
    }

    // ---- Bar -----------------------------------------------------------------------------------

    @Test
    public void barTimeGivesOneChordSlotPerCount() {
        // Each row holds the time text, then the expected numerator, denominator and duration in
        // whole notes. Duration is numerator over denominator, so 3/4 and 6/8 both give 0.75. The
        // last row shows that "68" without a slash still parses as 6/8.
        String[][] cases = {{"4/4", "4", "4", "1.0"}, {"3/4", "3", "4", "0.75"}, {"6/8", "6", "8", "0.75"}, {"68", "6", "8", "0.75"}};
        for (String[] c : cases) {
            Bar bar = new Bar(c[0], "A");
            assertEquals(c[0], Integer.parseInt(c[1]), bar.barTime.numerator);
            assertEquals(c[0], Integer.parseInt(c[2]), bar.barTime.denominator);
            assertEquals(c[0], Float.parseFloat(c[3]), bar.barTime.getDuration(), 0f);
            // A new bar has one empty chord slot per count of the numerator, for example six for
            // 6/8.
            assertEquals(c[0], Integer.parseInt(c[1]), bar.chords.size());
            for (Chord chord : bar.chords)
                assertTrue(chord.isEmpty());
        }
        assertEquals("6/8", new Bar.BarTime("68").toString());
        // Unreadable time text falls back to 4/4, and equals compares the time values.
        assertEquals(new Bar.BarTime("4/4"), new Bar.BarTime("x")); // anything else is 4/4
        assertFalse(new Bar.BarTime("3/4").equals(new Bar.BarTime("6/8")));
        assertEquals("[Cmaj7, , , ]", Bar.createExampleBar().chords.toString()); // BarView's placeholder bar
    }

    @Test
    public void barCloneIsIndependentAndChordSearchCrossesBars() {
        // clone must copy the chord list, the chords themselves and the bar time. Each change made
        // to the clone below is checked not to reach the original.
        Bar first = new Bar("4/4", "A");
        first.chords.set(0, new Chord("C"));
        first.chords.set(2, new Chord("Am"));
        Bar clone = first.clone();
        clone.chords.get(0).bassTone = "D";
        clone.chords.set(2, new Chord("F"));
        clone.barTime.numerator = 3;
        clone.substyleName = "B";
        assertEquals("C", first.chords.get(0).toString());
        assertEquals("Am", first.chords.get(2).toString());
        assertEquals(4, first.barTime.numerator);
        assertEquals("A", first.substyleName);

        Bar second = new Bar("4/4", "");
        second.chords.set(1, new Chord("G7"));
        Bar third = new Bar("4/4", "");
        // The three bars are linked by hand in both directions, because the chord searches below
        // cross into previousBar and nextBar.
        first.nextBar = second;
        second.previousBar = first;
        second.nextBar = third;
        third.previousBar = second;

        assertEquals("Am", first.findPreviousChord().toString());   // last chord of the bar
        assertEquals("G7", third.findPreviousChord().toString());   // empty bar: the bar before
        assertEquals("Am", second.findPreviousChord(0).toString()); // before slot 0: previous bar
        assertEquals("G7", second.findPreviousChord(3).toString());
        // A lone bar holding only empty slots and having no neighbours gives null, not an empty
        // chord.
        assertNull(new Bar("4/4", "A").findPreviousChord());
        assertEquals("G7", first.findNextChord(3).toString());      // past Am: the next bar
        // Slot 3 of the second bar is empty and the third bar has no chords, so the search ends
        // with null.
        assertNull(second.findNextChord(2));
        // The third and second bars both have empty substyles, so the name comes from the first
        // bar, two bars back.
        assertEquals("A", third.getVirtualSubstyleName());          // empty substyle inherits
    }

    // ---- Project -------------------------------------------------------------------------------

    @Test
    public void projectSavedAndLoadedKeepsBarsRepeatsAndSettings() throws Exception {
        // Touches every saved field: a lowercase slash chord, a Bb7 built from root and suffix, a
        // bar with its own substyle, an inheriting bar, a 3/4 bar with both pause marks, one
        // repeat, tempo, transpose, ritardando, artist, author and three mixer values.
        Project project = new Project("Round trip", context);
        project.style = StyleManager.getStyleByID("aipsjd", null, context);
        project.styleID = project.style.id;
        // Three empty 4/4 bars. The expected line below shows the first with substyle A and the
        // third left empty.
        project.createStartBars(3, new Bar.BarTime("4/4"));
        project.bars.get(0).chords.set(0, new Chord("f#m7/a"));
        project.bars.get(1).chords.set(2, new Chord("Bb", "7"));
        project.bars.get(1).substyleName = "B";
        Bar waltz = new Bar("3/4", "A");
        waltz.chords.set(0, new Chord("."));
        waltz.chords.set(1, new Chord(":"));
        project.bars.add(waltz);
        // Relinks the bars after the waltz was appended by hand. After loading, the fourth bar
        // must point back to position 2.
        project.updateBarReferences();
        Project.RepeatSetting repeat = new Project.RepeatSetting();
        repeat.from = 1;
        repeat.to = 2;
        repeat.times = 3;
        project.repeatSettings.add(repeat);
        project.tempo = 145;
        project.transpose = -3;
        project.ritBars = 2;
        project.ritSpeed = 30;
        project.artist = "Artist";
        project.author = "Author";
        project.mixerValues = new ArrayList<>(Arrays.asList(40, 50, 60));
        // Writes Round trip.b2p in Settings.projectsDir, the file the reload below opens.
        project.save();

        Project loaded = new Project(new File(Settings.projectsDir, "Round trip.b2p"), context);
        // The whole description must match, creation time in milliseconds included.
        assertEquals(describe(project), describe(loaded));
        assertEquals("4/4 A [F#m7/A, , , ] | 4/4 B [, , Bb7, ] | 4/4  [, , , ] | 3/4 A [., :, ]",
                describe(loaded).split("\n")[1]);
        assertEquals("Jazz 1", loaded.style.name);
        assertEquals(2, loaded.bars.get(3).previousBar.position);
        // No alert dialog appears during loading, unlike the case of an unknown style ID.
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // the style was found
    }

    /**
     * Flattens a project into three lines. The first holds name, artist, author, style ID, tempo,
     * transpose, rit bars/speed and creation time. The second lists each bar as time, substyle and
     * chord list, joined by " | ". The third lists repeats as from-to x times, then the mixer
     * list. An empty substyle leaves two spaces in a row.
     */
    private static String describe(Project p) {
        StringBuilder bars = new StringBuilder();
        for (Bar bar : p.bars)
            bars.append(bars.length() > 0 ? " | " : "").append(bar.barTime).append(' ').append(bar.substyleName).append(' ').append(bar.chords);
        StringBuilder repeats = new StringBuilder();
        for (Project.RepeatSetting r : p.repeatSettings)
            repeats.append(r.from).append('-').append(r.to).append('x').append(r.times).append(' ');
        return p.name + " " + p.artist + " " + p.author + " " + p.styleID + " tempo " + p.tempo + " transpose " + p.transpose
                + " rit " + p.ritBars + "/" + p.ritSpeed + " created " + p.creationDate.getTimeInMillis()
                + "\n" + bars + "\nrepeats " + repeats + "mixer " + p.mixerValues;
    }

    @Test
    public void projectWhoseStyleIsGoneFallsBackToJazz1() throws Exception {
        // Saved with a missing style ID, an unknown substyle Z, an inheriting bar and one mixer
        // value, so loading must replace each of them.
        Project project = new Project("Lost style", context);
        project.styleID = "gone";
        project.bars.add(new Bar("4/4", "Z"));
        project.bars.add(new Bar("4/4", ""));
        // A single value, while the fallback style has three instruments, so the counts differ.
        project.mixerValues.add(7);
        project.save();

        Project loaded = new Project(project.projectFile, context);
        assertEquals("aipsjd", loaded.styleID);
        assertEquals("Jazz 1", loaded.style.name);
        assertEquals("A", loaded.bars.get(0).substyleName); // unknown substyle -> the first one
        assertEquals("", loaded.bars.get(1).substyleName);  // inheriting bars stay empty
        ArrayList<Integer> volumes = new ArrayList<>();
        for (Style.Instrument instrument : loaded.style.instruments)
            volumes.add(instrument.volume);
        assertEquals(volumes, loaded.mixerValues);          // wrong count -> the style's volumes
        // The fallback is reported through an alert dialog carrying the styleNotFound text.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the user is not told", dialog);
        assertEquals(context.getString(R.string.styleNotFound), shadowOf(dialog).getMessage().toString());

        loaded.save(); // the replacement is stored
        assertEquals("aipsjd", new Project(project.projectFile, context).styleID);
    }

    @Test
    public void deletingLeadingBarsKeepsTheNextBarsOwnSubstyle() throws Exception {
        // Substyles A, "", B, "", "". Deleting bars 0 to 1 leaves B first. Deleting bar 0 then
        // removes B, and the next bar, which was inheriting, takes B over, leaving two bars.
        Project project = new Project("Delete", context);
        for (String substyle : new String[]{"A", "", "B", "", ""})
            project.bars.add(new Bar("4/4", substyle));
        project.updateBarReferences();
        project.deleteBars(0, 1); // the next bar has its own substyle
        assertEquals("B", project.bars.get(0).substyleName);
        project.deleteBars(0, 0); // the next bar inherits: it takes the deleted one's
        assertEquals("B", project.bars.get(0).substyleName);
        assertEquals(2, project.bars.size());
    }

    @Test
    public void oldFormatProjectsAreConvertedAndRemoved() throws Exception {
        // Old-format projects are read from the external files directory, not from projectsDir.
        File dir = context.getExternalFilesDir(null);
        dir.mkdirs();
        File old = new File(dir, "Old song.b2p");
        // The lines are name, tempo, style name, a 0 or 1 flag and an empty line. Then come bar
        // lines of space-separated chords, substyle, numerator and denominator. After a "repeats"
        // line come from,to,times lines.
        write(old, "Old song\n100\njazz 1\n1\n\n"
                + "C Am,A,4,4\n"
                + "Dm7 G7,A,,\n"        // same substyle: inherit; no time: the previous one
                + "F/A . :,B,3,4\n"
                + "repeats\n"
                + "0,1,2\n"
                + "no comma here\n");
        // The last bar line has no trailing newline and still becomes a bar.
        write(new File(dir, "Ends early.b2p"), "Ends early\n90\nJazz 1\n0\n\nC,A,4,4\nG7,,,"); // bars up to the end
        File bad = new File(dir, "Not old.b2p");
        write(bad, "Not old\n100\nJazz 1\nx\n\nC,A,4,4\n\n"); // flag neither 0 nor 1

        // Two files are converted. The one with a bad flag is refused, left where it was, and not
        // written to projectsDir.
        assertEquals(2, Settings.convertOldBand2PlayProjects(context));
        assertFalse("the converted file is kept", old.exists());
        assertTrue("the refused file is gone", bad.exists());
        assertFalse(new File(Settings.projectsDir, "Not old.b2p").exists());

        Project project = new Project(new File(Settings.projectsDir, "Old song.b2p"), context);
        assertEquals("aipsjd", project.styleID); // found by its name, ignoring case
        assertEquals(100, project.tempo);
        // Each bar gets as many slots as it had chords, not the number its time gives: two in the
        // first 4/4 bar, three in the 3/4 bar. The second line repeats substyle A and so becomes
        // empty, and its empty time takes 4/4 from the bar before.
        assertEquals("4/4 A [C, Am] | 4/4  [Dm7, G7] | 3/4 B [F/A, ., :]", describe(project).split("\n")[1]);
        assertEquals("repeats 0-1x2 mixer [90, 105, 95]", describe(project).split("\n")[2]);
        project = new Project(new File(Settings.projectsDir, "Ends early.b2p"), context);
        assertEquals("4/4 A [C] | 4/4  [G7]", describe(project).split("\n")[1]);
    }

    private static void write(File file, String text) throws Exception {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }

    // ---- Style ---------------------------------------------------------------------------------

    @Test
    public void styleSavedAndLoadedKeepsItsWholeTree() throws Exception {
        // Loads the copy of the stock style that setUp's Settings.init provides.
        Style style = new Style(new File(Settings.remoteStylesDir, "aipsjd.b2pstyle"));
        // the stock style has only unconditional rules: add a compared one and an else
        BarStyle barStyle = style.instrumentNotes.get(1).substyles.get(0).barStyles.get(0);
        Condition minor = new Condition(Condition.ConditionType.NORMAL, Condition.Comparator.NOT_EQUAL,
                Condition.LeftSideValue.NEXT_CHORD_TYPE, "m7");
        // The four constructor arguments come back as startUnit, startPos, durationUnit and
        // durationPos, as "8 3 4 1" in the expected description shows.
        Tone tone = new Tone(8, 3, 4, 1);
        tone.noteSource = Tone.NoteSource.LAST_CHORD;
        tone.noteType = Tone.NoteType.ADD_TONE;
        tone.playbackRange = Tone.PlaybackRange.HIGHER;
        tone.val1 = 1;
        tone.val2 = 2;
        tone.rangeFrom = 40;
        tone.rangeTo = 55;
        tone.volume = 80;
        minor.tones.add(tone);
        barStyle.conditions.add(minor);
        barStyle.conditions.add(new Condition(Condition.ConditionType.ELSE, Condition.Comparator.EQUAL,
                Condition.LeftSideValue.CURRENT_BAR_NO, "3"));

        // Saved under a new name in the local styles directory, so the stock file is left
        // unchanged.
        style.pathToLocalFile = new File(Settings.localStylesDir, "copy.b2pstyle");
        style.save();
        Style loaded = new Style(style.pathToLocalFile);

        assertEquals(describe(style), describe(loaded));
        // Volume prints as 80.0, and drumSounds stays null because it was never set.
        assertTrue(describe(loaded).contains("NORMAL NOT_EQUAL NEXT_CHORD_TYPE m7 [LAST_CHORD ADD_TONE HIGHER 1 2 40-55 8 3 4 1 80.0 null]"));
        assertEquals("[A, B]", loaded.substyles.toString());
        // The Drums instrument keeps MIDI ID 250, its drums flag and volume 95.
        assertTrue(describe(loaded).contains("Drums 250 true 95"));
        // loading without substyles keeps the instruments only
        Style header = new Style(style.pathToLocalFile, true);
        assertEquals(3, header.instruments.size());
        assertTrue(header.substyles.isEmpty());
    }

    private static String describe(Style s) {
        // Builds the style header line, then one line per instrument, per bar style (tagged with
        // its substyle) and per condition with its tones in brackets. Round-trip tests compare the
        // whole tree as one string.
        StringBuilder b = new StringBuilder(s.id + " " + s.name + " " + s.author + " " + s.genre + " " + s.description
                + " " + s.tempoRange + " " + s.swing + " " + s.recommendedBarTimes + " " + s.substyles);
        for (InstrumentNotes in : s.instrumentNotes) {
            b.append("\n").append(in.instrument.name).append(' ').append(in.instrument.midiID).append(' ')
                    .append(in.instrument.drums).append(' ').append(in.instrument.volume);
            for (Substyle sub : in.substyles)
                for (BarStyle bs : sub.barStyles) {
                    b.append("\n  ").append(sub.name).append(' ').append(bs.ID).append(' ').append(bs.probability)
                            .append(' ').append(bs.barsCount).append(' ').append(bs.barTime);
                    for (Condition c : bs.conditions) {
                        b.append("\n    ").append(c.conditionType).append(' ').append(c.comparator).append(' ')
                                .append(c.leftSideValue).append(' ').append(c.rightSideValue).append(' ');
                        for (Tone t : c.tones)
                            b.append('[').append(t.noteSource).append(' ').append(t.noteType).append(' ').append(t.playbackRange)
                                    .append(' ').append(t.val1).append(' ').append(t.val2).append(' ').append(t.rangeFrom)
                                    .append('-').append(t.rangeTo).append(' ').append(t.startUnit).append(' ').append(t.startPos)
                                    .append(' ').append(t.durationUnit).append(' ').append(t.durationPos).append(' ')
                                    .append(t.volume).append(' ').append(Arrays.toString(t.drumSounds)).append(']');
                    }
                }
        }
        return b.toString();
    }

    @Test
    public void oldFormatStyleKeepsItsAuthorAndNeedsNoGenreLine() throws Exception {
        // Old styles live in oldStylesDir with the .b2s extension. This text has only an author
        // line before the instrument block.
        Settings.oldStylesDir.mkdirs();
        write(new File(Settings.oldStylesDir, "Old one.b2s"), "style\n"
                + "author = \"Old Author\"\n" // no genre, description or tempo line
                + "instrument(\"Piano\",\"0\",\"0\",\"90\")\n"
                + "substyle(\"A\")\n"
                + "barstyle(\"a1\",100,1,\"4/4\")\n"
                + "condition()\n"
                + "playnote(currentchord.alltones,playmode.nearinrange(48-60),4,1,4,1)\n"
                + "end condition\nend barstyle\nend substyle\nend instrument\nend style\n");
        // Converts every old style in the directory. The result is then looked up by the ID "noid"
        // together with the name "Old one".
        StyleManager.convertOldStyles(context);
        Style converted = StyleManager.getStyleByID("noid", "Old one", context);
        assertEquals("Old Author", converted.author);
        // The missing genre becomes the empty string and the missing swing becomes false. The
        // substyle list comes from the substyle lines.
        assertEquals("", converted.genre);
        assertFalse(converted.swing);
        assertEquals("[A]", converted.substyles.toString());
    }

    @Test
    public void newStyleKeepsTheIdOfItsFileNameAndCountsUnderOther() throws Exception {
        // A new style gets an ID and a file named after it, and reloading that file gives the same
        // ID back.
        Style style = new Style("Fresh", context);
        assertEquals(style.id + ".b2pstyle", style.pathToLocalFile.getName());
        assertEquals(style.id, new Style(style.pathToLocalFile).id);
        String other = context.getString(R.string.Other); // an empty genre is listed and counted there
        assertEquals(1, StyleManager.getStylesByGenre(context, other).size());
        // getAvailableGenres maps genre to count. Only the new style counts under Other, so the
        // stock style has a genre of its own.
        assertEquals(Integer.valueOf(1), StyleManager.getAvailableGenres(context).get(other));
    }

    // ---- StyleRenderer -------------------------------------------------------------------------

    @Test
    public void rendererPlaysTheConditionMatchingTheChordOrTheElse() throws Exception {
        // one instrument, one 4/4 bar style: "m7" -> 70, not "7" -> 71, else -> 72
        BarStyle barStyle = new BarStyle("x", 100, 1, new Bar.BarTime("4/4"));
        barStyle.conditions.add(absoluteTone(new Condition(Condition.ConditionType.ELSE, Condition.Comparator.EQUAL,
                Condition.LeftSideValue.CURRENT_CHORD_TYPE, ""), 72)); // an else first is still only the fallback
        barStyle.conditions.add(absoluteTone(new Condition(Condition.ConditionType.NORMAL, Condition.Comparator.EQUAL,
                Condition.LeftSideValue.CURRENT_CHORD_TYPE, "m7"), 70));
        barStyle.conditions.add(absoluteTone(new Condition(Condition.ConditionType.NORMAL, Condition.Comparator.NOT_EQUAL,
                Condition.LeftSideValue.CURRENT_CHORD_TYPE, "7"), 71));
        Style style = pianoStyle(barStyle);

        Project project = new Project("Conditions", context);
        project.mixerValues.add(100);
        project.bars = new ArrayList<>();
        // One chord per bar, in slot 0. Dm7 has type m7 and plays 70. G7 fails both "m7" and "not
        // 7", so the else plays 72. C has an empty type, which is not 7, so it plays 71. DM7 also
        // plays 70, so its type matches m7. Each 4/4 bar spans 32 position units, hence the starts
        // 0, 32, 64 and 96.
        for (String chord : new String[]{"Dm7", "G7", "C", "DM7"}) {
            // Only the first bar names substyle A, and the others inherit it.
            Bar bar = new Bar("4/4", project.bars.isEmpty() ? "A" : "");
            bar.chords.set(0, new Chord(chord));
            project.bars.add(bar);
        }
        project.updateBarReferences();

        // Only the pitch and the integer start of each rendered tone are compared.
        ArrayList<StyleRenderer.RenderTone> tones = new StyleRenderer().renderProjectToTone(project.bars, style, project);
        StringBuilder played = new StringBuilder();
        for (StyleRenderer.RenderTone t : tones)
            played.append(t.toneValue).append('@').append((int) t.toneOnPos).append(' ');
        assertEquals("70@0 72@32 71@64 70@96 ", played.toString());
    }

    /** A style of one instrument whose substyle "A" has only the given bar style. */
    private static Style pianoStyle(BarStyle barStyle) {
        Style.Instrument piano = new Style.Instrument();
        piano.name = "Piano";
        piano.volume = 100;
        InstrumentNotes notes = new InstrumentNotes(piano);
        Substyle substyle = new Substyle("A");
        substyle.barStyles.add(barStyle);
        notes.substyles.add(substyle);
        Style style = new Style();
        style.instrumentNotes = new ArrayList<>(Arrays.asList(notes));
        return style;
    }

    private static Condition absoluteTone(Condition condition, int midiTone) {
        // With noteType ABS_TONE, val1 is played as a fixed MIDI number, which the renderer tests
        // read back as toneValue.
        Tone tone = new Tone(1, 1, 1, 1);
        tone.noteType = Tone.NoteType.ABS_TONE;
        tone.val1 = midiTone;
        condition.tones.add(tone);
        return condition;
    }

    // ---- Settings ------------------------------------------------------------------------------

    @Test
    public void fileNamesWithReservedCharactersAreRefused() {
        // Each reserved character, control characters included, is placed between two words and
        // must be refused. The failure message gives its character code.
        for (char c : "/\n\r\t\0\f`?*\\<>|\":".toCharArray())
            assertFalse("accepted " + (int) c, Settings.validateFileName("My" + c + "Song"));
        // Spaces, a dash, parentheses, a comma, a non-ASCII letter and a dot are all allowed.
        assertTrue(Settings.validateFileName("My Song - take 2 (live), ä.b"));
    }

    @Test
    public void aChordStepWithoutABarStyleKeepsTheLaterChordsInPlace() throws Exception {
        // only a quarter-note bar style: C over beats 1 to 3 finds none and stays silent, G still plays on beat 4
        BarStyle quarter = new BarStyle("q", 100, 1, new Bar.BarTime("1/4"));
        // The only condition is an else, so any chord that gets a bar style plays 70.
        quarter.conditions.add(absoluteTone(new Condition(Condition.ConditionType.ELSE, Condition.Comparator.EQUAL,
                Condition.LeftSideValue.CURRENT_CHORD_TYPE, ""), 70));
        Style style = pianoStyle(quarter);

        Project project = new Project("Offsets", context);
        project.mixerValues.add(100);
        Bar bar = new Bar("4/4", "A");
        bar.chords.set(0, new Chord("C"));
        // C fills slots 0 to 2, three beats that no 1/4 bar style covers. G fills slot 3 alone.
        bar.chords.set(3, new Chord("G"));
        project.bars = new ArrayList<>(Arrays.asList(bar));
        project.updateBarReferences();

        ArrayList<StyleRenderer.RenderTone> tones = new StyleRenderer().renderProjectToTone(project.bars, style, project);
        assertEquals(1, tones.size());
        // G starts on beat 4: three quarters at 8 units each give 24, the same scale as 32 units
        // per 4/4 bar.
        assertEquals(24, tones.get(0).toneOnPos, 0);
    }

    @Test
    public void ritardandoStretchesTheLastBarsAtTheProjectsTempo() throws Exception {
        // two 4/4 bars at tempo 120 (2 s a bar) of quarter notes, in microseconds
        Project project = new Project("Ritardando", context);
        // Tempo is left at the project's own value. The expected numbers treat a quarter note as
        // 500000 microseconds.
        project.bars = new ArrayList<>(Arrays.asList(new Bar("4/4", "A"), new Bar("4/4", "")));
        // Only the last bar is slowed, by 50 percent, which the expected values show as 1.5 times
        // the time.
        project.ritBars = 1;
        project.ritSpeed = 50;
        ArrayList<StyleRenderer.RenderTone> tones = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            StyleRenderer.RenderTone tone = new StyleRenderer.RenderTone();
            // Eight back-to-back quarter notes, four per bar.
            tone.toneOnPos = i * 500000;
            tone.toneDuration = 500000;
            tones.add(tone);
        }
        new StyleRenderer().applyRitardando(tones, project);

        // the last bar is played 1.5 times as slow: starts and lengths stretch alike
        double[] starts = {0, 500000, 1000000, 1500000, 2000000, 2750000, 3500000, 4250000};
        for (int i = 0; i < 8; i++) {
            assertEquals("start " + i, starts[i], tones.get(i).toneOnPos, 1);
            // Tone 4 starts exactly at the slowed bar and keeps its 500000 length. Only tones 5 to
            // 7 grow to 750000.
            assertEquals("length " + i, i < 5 ? 500000 : 750000, tones.get(i).toneDuration, 1);
        }
    }
}
