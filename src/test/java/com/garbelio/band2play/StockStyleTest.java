/*
 * Checks the stock style "aipsjd" and the sample project that Settings.init copies out of the
 * assets. It also checks that the renderer makes every style instrument sound. Each test first
 * runs setUp so the copied files exist. Generated bars are then swapped into the sample project
 * and rendered with StyleRenderer. The resulting RenderTone list is scanned for tones inside each
 * chord's time span, and every tone's volume, duration and pitch range is checked.
 */
package com.garbelio.band2play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/**
 * Checks the stock style (assets/styles/aipsjd.b2pstyle, "Jazz 1") and the sample project
 * (assets/sample/Sample.b2p) that Settings.init copies out of the assets.
 */
@RunWith(RobolectricTestRunner.class)
public class StockStyleTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Settings.init(context); // copies the assets into Band2Play/styles/builtin and Band2Play
    }

    /**
     * Opens the copied sample from Settings.projectsDir, which exists only after setUp has run
     * Settings.init; the assert gives a readable failure instead of a constructor error.
     */
    private Project openSample() throws Exception {
        File sample = new File(Settings.projectsDir, "Sample.b2p");
        assertTrue("sample project not copied: " + sample, sample.exists());
        return new Project(sample, context);
    }

    /**
     * Bars of the given time and substyle: one chord for the whole bar, one chord per beat, and
     * two chords (on beats 1 and 3).
     */
    private static ArrayList<Bar> makeBars(String barTime, String substyle, String[] chordNames) {
        ArrayList<Bar> bars = new ArrayList<>();
        // The numerator of the bar time gives the beat count, for example 4 for "4/4" and 3 for
        // "3/4".
        int beats = new Bar.BarTime(barTime).numerator;
        int next = 0;
        // one chord in the whole bar
        Bar bar = new Bar(barTime, substyle);
        // next runs across all three bars, and the modulo wraps it past the end of chordNames, so
        // each bar gets fresh names from the list.
        bar.chords.set(0, new Chord(chordNames[next++ % chordNames.length]));
        bars.add(bar);
        // a chord on every beat
        bar = new Bar(barTime, substyle);
        // Fills one chord slot per beat, so the bar must hold at least as many chord slots as its
        // numerator.
        for (int i = 0; i < beats; i++)
            bar.chords.set(i, new Chord(chordNames[next++ % chordNames.length]));
        bars.add(bar);
        // chords on beats 1 and 3
        bar = new Bar(barTime, substyle);
        bar.chords.set(0, new Chord(chordNames[next++ % chordNames.length]));
        // Index 2 is the third beat, which exists in both 3/4 and 4/4 bars; in 3/4 that chord runs
        // from beat 3 to the end of the bar.
        bar.chords.set(2, new Chord(chordNames[next++ % chordNames.length]));
        bars.add(bar);
        return bars;
    }

    @Test
    public void everyInstrumentPlaysForEveryChordInBothSubstylesAndBarTimes() throws Exception {
        Style style = StyleManager.getStyleByID("aipsjd", null, context);
        assertNotNull("stock style aipsjd not found", style);
        assertEquals("Jazz 1", style.name);
        assertEquals("Jazz", style.genre);
        assertEquals(3, style.instruments.size());
        assertTrue(style.substyles.contains("A"));
        assertTrue(style.substyles.contains("B"));

        // Only the project's tempo and mixer values are needed here; its bars are replaced for
        // each substyle and bar time below.
        Project project = openSample(); // gives tempo and mixer values
        String[] chordNames = {"C", "Am", "G7", "Fmaj7", "Dm7", "Bb", "Ebm7b5", "F#dim7", "C/E", "Bbsus4", "A7b9", "Gm6"};

        for (String substyle : new String[]{"A", "B"}) {
            for (String barTime : new String[]{"4/4", "3/4"}) {
                ArrayList<Bar> bars = makeBars(barTime, substyle, chordNames);
                // Swaps the generated bars into the project and refreshes its bar references after
                // the swap, before rendering, so the project and the renderer see the same bar
                // list.
                project.bars = bars;
                project.updateBarReferences();
                ArrayList<StyleRenderer.RenderTone> tones =
                        new StyleRenderer().renderProjectToTone(bars, style, project);

                // barStart counts positions in the same steps as toneOnPos, so tone positions can
                // be compared with chord spans directly.
                int barStart = 0;
                for (Bar bar : bars) {
                    // Gives the length of one chord slot in steps of 0.03125; for example, a bar
                    // whose duration is 1.0 with 4 chord slots gives 1.0 / 4 / 0.03125 = 8 steps
                    // per slot.
                    int slot = (int) (bar.barTime.getDuration() / bar.chords.size() / 0.03125f);
                    for (int c = 0; c < bar.chords.size(); c++) {
                        if (bar.chords.get(c).isEmpty())
                            continue;
                        // the chord lasts until the next non-empty chord or the end of the bar
                        int end = c + 1;
                        while (end < bar.chords.size() && bar.chords.get(end).isEmpty())
                            end++;
                        // With 8-step slots, a chord in slot 2 whose span ends at slot 4 covers
                        // positions from barStart + 16 up to, but not including, barStart + 32.
                        double from = barStart + c * slot, to = barStart + end * slot;
                        for (Style.Instrument instrument : style.instruments) {
                            boolean plays = false;
                            for (StyleRenderer.RenderTone t : tones) {
                                // A tone counts for an instrument only when both the MIDI id and
                                // the drums flag match, so a drum kit and a pitched instrument
                                // sharing an id are kept apart.
                                if (t.instrument == instrument.midiID && t.drums == instrument.drums
                                        && t.toneOnPos >= from && t.toneOnPos < to) {
                                    plays = true;
                                    break;
                                }
                            }
                            assertTrue(instrument.name + " silent for " + bar.chords.get(c) + " in " + substyle
                                    + " " + barTime + " bar " + bar.position, plays);
                        }
                    }
                    // Moves barStart past the whole bar, so the next bar's spans start where this
                    // one ends.
                    barStart += (int) (bar.barTime.getDuration() / 0.03125f);
                }

                // Checks every rendered tone, whether or not it fell inside a chord span above.
                for (StyleRenderer.RenderTone t : tones) {
                    String where = substyle + " " + barTime + " tone " + t.toneValue + " at " + t.toneOnPos;
                    // Volumes must lie between 30 and 127 inclusive, and each tone must have a
                    // positive length.
                    assertTrue("volume " + t.volume + " " + where, t.volume >= 30 && t.volume <= 127);
                    assertTrue("duration " + t.toneDuration + " " + where, t.toneDuration > 0);
                    if (t.drums)
                        assertTrue(where, t.toneValue >= 35 && t.toneValue <= 81); // GM percussion
                    else if (t.instrument == 32)
                        assertTrue("bass register " + where, t.toneValue >= 28 && t.toneValue <= 60);
                    else
                        assertTrue("piano register " + where, t.toneValue >= 48 && t.toneValue <= 84);
                }
            }
        }
    }

    @Test
    public void sampleProjectOpensWithStockStyle() throws Exception {
        Project project = openSample();
        assertEquals("Sample", project.name);
        assertEquals("aipsjd", project.styleID);
        assertNotNull(project.style);
        assertEquals("Jazz 1", project.style.name);
        assertEquals(120, project.tempo);
        assertEquals(8, project.bars.size());
        assertEquals("A", project.bars.get(0).substyleName);
        for (Bar bar : project.bars) {
            assertEquals(new Bar.BarTime("4/4"), bar.barTime);
            assertFalse(bar.chords.get(0).isEmpty());
        }
        // The sample holds one mixer value per style instrument.
        assertEquals(project.style.instruments.size(), project.mixerValues.size());

        ArrayList<StyleRenderer.RenderTone> tones =
                new StyleRenderer().renderProjectToTone(project.bars, project.style, project);
        for (Style.Instrument instrument : project.style.instruments) {
            boolean plays = false;
            for (StyleRenderer.RenderTone t : tones)
                plays |= t.instrument == instrument.midiID;
            assertTrue(instrument.name + " is silent in the sample", plays);
        }
        // Passes if writing the loaded sample back to its file raises no exception.
        project.save(); // the loaded sample can be written back
    }
}
