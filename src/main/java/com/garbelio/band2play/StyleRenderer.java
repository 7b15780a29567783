/*
 * Turns a project's bars and chords into a flat list of RenderTone events, using a Style that
 * supplies bar-length patterns per instrument and substyle. renderProjectToTone walks bars, then
 * instruments, then chords. It merges neighbouring chords into one render step, picks a matching
 * bar style (or a combination of shorter ones), and evaluates that style's conditions against
 * globalVars. renderBarTones then turns the chosen pattern into tones, placing pitches with the
 * octave helpers. All positions are produced in 32nd-note units. convertRenderTonesSamplePosition
 * must run next to turn them into microseconds with swing applied, and only after that can
 * applyRitardando stretch the end, because it measures in microseconds.
 */
package com.garbelio.band2play;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Holds the render state in instance fields that several methods share. renderProjectToTone resets
 * pos32, pos32current, swing and the frame list on entry, but globalVars keeps its entries from
 * any earlier call.
 */
public class StyleRenderer {
    /**
     * Condition variables that bar-style conditions test, keyed by the left-hand side they name.
     * They are set per chord step in renderProjectToTone and read in evaluateBarstyleConditions.
     */
    HashMap<Style.InstrumentNotes.Substyle.BarStyle.Condition.LeftSideValue, String> globalVars = new HashMap<Style.InstrumentNotes.Substyle.BarStyle.Condition.LeftSideValue, String>();
    /**
     * Copied from the style at the start of each render, and read when swing flags are assigned in
     * renderPrecountBar and renderBarTones.
     */
    boolean swing;

    /**
     * Renders project into project tones.
     * Project is rendered using the passed Style.
     *
     * @param bars    The bars of the project
     * @param style   The style
     * @param project The project
     * @return Rendered project
     * @throws StyleRenderer.SubstyleNotFoundException
     * @throws StyleRenderer.NoSuitableBarStyleFoundException
     */
    public ArrayList<RenderTone> renderProjectToTone(ArrayList<Bar> bars, Style style, Project project) throws SubstyleNotFoundException, NoSuitableBarStyleFoundException {
        // The frame list and both position counters must be reset here, since all of them persist
        // on the instance between calls.
        barPlaybackPositionsFrames = new ArrayList<>();
        ArrayList<RenderTone> renderedTones = new ArrayList<>();

        pos32 = 0;
        pos32current = 0;
        swing = style.swing;

        for (Bar bar : bars) {
            currentBar = bar;

            if (currentBar == null) {
                // A null entry marks a precount bar, which borrows the time signature of the
                // element at index 1. This needs at least two bars, with a non-null bar at that
                // index.
                Bar bar2 = bars.get(1);
                renderPrecountBar(renderedTones, bar2.barTime);
                // A bar duration of 1.0 advances pos32 by 1.0 / 0.03125 = 32 thirty-second steps.
                pos32 += bar2.barTime.getDuration() / 0.03125F;
            } else {
                String substyleName = currentBar.getVirtualSubstyleName();

                //Find rendering-substyles for all instruments from style
                for (Style.InstrumentNotes instrumentNotes : style.instrumentNotes) {
                    // The first substyle whose name equals the bar's substyle name is used for
                    // this instrument.
                    Style.InstrumentNotes.Substyle renderSubstyle = null;
                    for (Style.InstrumentNotes.Substyle searchForSubstyle : instrumentNotes.substyles) {
                        if (searchForSubstyle.name.equals(substyleName)) {
                            renderSubstyle = searchForSubstyle;
                            break;
                        }
                    }

                    //If the substyle is not present in project's style, fail.
                    if (renderSubstyle == null) {
                        throw new SubstyleNotFoundException();
                    }

                    // The bar is split evenly among its chord slots. For example, a bar of 1.0
                    // with four chords gives 0.25 per slot, which is 8 thirty-second steps.
                    float chordDuration = bar.barTime.getDuration() / bar.chords.size();
                    // The in-bar offset restarts for every instrument, so each instrument lays its
                    // steps out from the bar start given by pos32.
                    pos32current = 0;

                    //Save barmarks playback positions
                    if (style.instrumentNotes.indexOf(instrumentNotes) == 0) {
                        for (int i = 0; i < bar.chords.size(); i++) {
                            barPlaybackPositionsFrames.add(new int[]{convert32ToFrames((int) (pos32 + ((chordDuration * i) / 0.03125F)), project.tempo), i, bar.position});
                        }
                    }

                    // The loop index is moved forward inside the body, so chords merged into a
                    // step are never visited on their own.
                    for (int i = 0; i < bar.chords.size(); i++) {
                        globalVars.put(Style.InstrumentNotes.Substyle.BarStyle.Condition.LeftSideValue.CURRENT_CHORD_TYPE, bar.chords.get(i).additions);
                        globalVars.put(Style.InstrumentNotes.Substyle.BarStyle.Condition.LeftSideValue.CURRENT_BAR_NO, String.valueOf(bar.position + 1));
                        // When no next or previous chord is found, that variable keeps whatever
                        // value an earlier step left in globalVars.
                        Chord nextChord = bar.findNextChord(i + 1);
                        if (nextChord != null) {
                            globalVars.put(Style.InstrumentNotes.Substyle.BarStyle.Condition.LeftSideValue.NEXT_CHORD_TYPE, nextChord.additions);
                        }
                        Chord lastChord = bar.findPreviousChord(i - 1);
                        if (lastChord != null) {
                            globalVars.put(Style.InstrumentNotes.Substyle.BarStyle.Condition.LeftSideValue.LAST_CHORD_TYPE, lastChord.additions);
                        }


                        float renderDuration = chordDuration;
                        //Index of the last chord merged into this render step
                        int lastChordIndex = i;
                        // A slot where every instrument rests absorbs the following rest or empty
                        // slots. Time advances by the merged length, and no instrument renders
                        // anything.
                        if (bar.chords.get(i).isAllInstrumentsPause()) {
                            for (int k = i + 1; k < bar.chords.size(); k++) {
                                if (bar.chords.get(k).isAllInstrumentsPause() || bar.chords.get(k).isEmpty()) {
                                    renderDuration += chordDuration;
                                    i = k;
                                } else {
                                    break;
                                }
                            }
                            pos32current += renderDuration / 0.03125F;
                            continue;
                        } else if (bar.chords.get(i).isAllInstrumentsPauseExceptDrums()) {
                            for (int k = i + 1; k < bar.chords.size(); k++) {
                                if (bar.chords.get(k).isAllInstrumentsPauseExceptDrums() || bar.chords.get(k).isEmpty()) {
                                    renderDuration += chordDuration;
                                    lastChordIndex = k;
                                } else {
                                    break;
                                }
                            }

                            if (!instrumentNotes.instrument.drums) {
                                pos32current += renderDuration / 0.03125F;
                                i = lastChordIndex;
                                continue;
                            }
                        } else if (instrumentNotes.instrument.drums) {
                            // Drums merge every following slot up to the next all-rest slot,
                            // whether or not the chord changes. Four unpaused chords of 0.25
                            // therefore render one full-bar drum pattern of 1.0.
                            for (int k = i + 1; k < bar.chords.size(); k++) {
                                if (bar.chords.get(k).isAllInstrumentsPause()) {
                                    break;
                                }
                                renderDuration += chordDuration;
                                lastChordIndex = k;
                            }
                        } else {
                            // Other instruments merge only empty slots and slots whose chord
                            // equals this one. For chords C, empty, G, G at 0.25 each, this gives
                            // two steps of 0.5 each.
                            for (int k = i + 1; k < bar.chords.size(); k++) {
                                if (bar.chords.get(k).isEmpty() || bar.chords.get(k).equals(bar.chords.get(i))) {
                                    renderDuration += chordDuration;
                                    lastChordIndex = k;
                                } else {
                                    break;
                                }
                            }
                        }

                        //RENDER
                        Style.InstrumentNotes.Substyle.BarStyle renderBarStyle = null;
                        ArrayList<Style.InstrumentNotes.Substyle.BarStyle> matchingBarstyles = findMatchingBarStyles(renderDuration, renderSubstyle.barStyles);

                        // Used only when no single bar style has exactly the merged length.
                        if (matchingBarstyles.size() == 0) {
                            //Find matching barstyle by combination of small ones
                            matchingBarstyles = findMatchingBarStylesCombination(renderDuration, renderSubstyle.barStyles);
                            if (matchingBarstyles.size() > 0) {
                                // Parts come back longest first. Each part starts where the
                                // previous one ended because pos32current is advanced after it,
                                // and every part uses chord i.
                                for (Style.InstrumentNotes.Substyle.BarStyle barStyle : matchingBarstyles) {
                                    ArrayList<Style.InstrumentNotes.Substyle.BarStyle.Tone> renderTones = evaluateBarstyleConditions(barStyle);
                                    if (renderTones != null) {
                                        renderBarTones(renderedTones, renderTones, bar.chords.get(i), instrumentNotes, project.mixerValues.get(style.instrumentNotes.indexOf(instrumentNotes)));
                                    }

                                    //Update timestamp
                                    pos32current += barStyle.barTime.getDuration() / 0.03125F;
                                }
                            } else {
                                Log.d("DDD", "WARNING: no suitable bar style found for: " + instrumentNotes.instrument.name + ", " + renderSubstyle.name + ", " + bar.barTime);
                                // The step stays silent, but later chords keep their places.
                                pos32current += renderDuration / 0.03125F;
                            }
                        } else {
                            // Returns null when no candidate has conditions or when the summed
                            // probabilities are 0. The step is then silent, but time still
                            // advances below.
                            renderBarStyle = getRenderBarstyle(matchingBarstyles);
                            if (renderBarStyle != null) {
                                ArrayList<Style.InstrumentNotes.Substyle.BarStyle.Tone> renderTones = evaluateBarstyleConditions(renderBarStyle);
                                if (renderTones != null) {
                                    renderBarTones(renderedTones, renderTones, bar.chords.get(i), instrumentNotes, project.mixerValues.get(style.instrumentNotes.indexOf(instrumentNotes)));
                                }
                            }

                            //Update timestamp
                            pos32current += renderDuration / 0.03125F;
                        }

                        // Jumps to the last merged slot, and the loop's increment then moves to
                        // the first slot not yet rendered.
                        i = lastChordIndex;
                    }


                }

                // pos32 advances only after every instrument has rendered the bar, so all
                // instruments of a bar share one bar start.
                pos32 += bar.barTime.getDuration() / 0.03125F;
            }
        }

        return renderedTones;
    }

    /**
     * Works on positions in microseconds, so it must run after convertRenderTonesSamplePosition.
     * With ritBars at 0 the tones stay untouched.
     */
    public void applyRitardando(ArrayList<RenderTone> renderedTones, Project project) {
        if (project.ritBars == 0) {
            return;
        }

        Log.d("DDD", "APPLYING RITARDANFO");

        //Find project duration in microseconds
        double projectDuration = Double.MIN_VALUE;
        for (RenderTone rt : renderedTones) {
            if (rt.toneOnPos + rt.toneDuration > projectDuration) {
                projectDuration = rt.toneOnPos + rt.toneDuration;
            }
        }

        // The slowdown covers ritBars bars as long as the project's last bar; a 4/4 bar at tempo
        // 120 lasts 2,000,000 µs.
        double barDuration = project.bars.get(project.bars.size() - 1).barTime.getDuration() / 0.03125 * (60.0 / project.tempo / 8.0) * 1000000;
        // The slowdown region ends at the latest tone end and reaches back ritBars bars from
        // there.
        double slowDownStartPos = projectDuration - project.ritBars * barDuration;
        // For example, a ritSpeed of 20 gives a factor of 0.8.
        double slowerFactor = 1.0 - project.ritSpeed * 0.01;
        //Difference delta - the more you go to the right, the bigger
        double slowerDelta = slowerFactor / (project.ritBars * 1E06);

        double maxDelta = Double.MIN_VALUE;

        for (RenderTone rt : renderedTones) {
            // Only tones that start strictly after the region start move. Earlier tones keep both
            // their start and their length.
            if (rt.toneOnPos > slowDownStartPos) {
                double delta = rt.toneOnPos - slowDownStartPos;
                if (delta > maxDelta) {
                    maxDelta = delta;
                }
                // A tone 1,000,000 µs into the region, with a multiplier of 0.4, moves 400,000 µs
                // later, so later tones move further.
                rt.toneOnPos = rt.toneOnPos + delta * slowerDelta * 1E06;
                // The tone end is taken from the start before it moved and shifted the same way.
                double toneOffPos = slowDownStartPos + delta + rt.toneDuration;
                toneOffPos = toneOffPos + (toneOffPos - slowDownStartPos) * slowerDelta * 1E06;
                // The end moves by the same rule as the start, so the length grows by the same
                // multiplier. A 500,000 µs tone becomes 700,000 µs long at a multiplier of 0.4.
                rt.toneDuration = toneOffPos - rt.toneOnPos;
            }
        }

        Log.d("DDD", "MAX RIT DELTA: " + String.valueOf(maxDelta));
    }

    /**
     * Converts every tone from 32nd-note units to microseconds at the given tempo. Tones that
     * carry swing flags are first moved onto a swung grid.
     */
    public void convertRenderTonesSamplePosition(ArrayList<RenderTone> renderedTones, int tempo, Context appContext) {
        int swingStrength = Settings.getIntSetting(appContext, "SwingStrength", 0);
        // A SwingStrength setting of 1 maps to 0.9, 2 maps to 0.8, and any other value maps to
        // 1.0.
        final float swingRatioSetting = swingStrength == 1 ? 0.9F : swingStrength == 2 ? 0.8F : 1.0F;
        // Divided by 0.03125, these become offsets in 32nds within a quarter of 8. At 1.0 they are
        // about 2.67 and 5.33, so the off-beat sits two thirds of the way through. At 0.8 they are
        // about 2.13 and 5.87.
        double swingFactor32onePart = swingRatioSetting / 12.0;
        double swingFactor32otherPart = (3.0 - swingRatioSetting) / 12.0;
        // At tempo 120 one 32nd lasts 60 / 120 / 8 = 0.0625 s.
        final double secondsPer32nd = (60.0 / tempo / 8.0);

        for (RenderTone rt : renderedTones) {
            if (rt.swingFlag == 1) {
                // A flag-1 tone at 32nd 4, with a ratio of 1.0 at tempo 120, starts at (4 − 4 +
                // 5.33) × 62,500 ≈ 333,333 µs instead of 250,000.
                rt.toneOnPos = (int) ((rt.toneOnPos - 4.0 + (swingFactor32otherPart / 0.03125)) * 1000000 * secondsPer32nd);
                // An eighth-length value such as 4 or 12 has its trailing eighth shortened to the
                // short part, so it ends at the next beat.
                if (rt.toneDuration % 8.0 == 4.0) {
                    rt.toneDuration = (int) ((rt.toneDuration - 4.0 + (swingFactor32onePart / 0.03125)) * 1000000 * secondsPer32nd);
                } else {
                    rt.toneDuration = (int) (rt.toneDuration * secondsPer32nd * 1000000);
                }
            } else if (rt.swingFlag == 2) {
                rt.toneOnPos = (int) (rt.toneOnPos * secondsPer32nd * 1000000);
                // An on-beat eighth keeps its start but is stretched to the long part, so it
                // reaches the delayed off-beat.
                if (rt.toneDuration % 8.0 == 4.0) {
                    rt.toneDuration = (int) ((rt.toneDuration - 4.0 + (swingFactor32otherPart / 0.03125)) * 1000000 * secondsPer32nd);
                } else {
                    rt.toneDuration = (int) (rt.toneDuration * secondsPer32nd * 1000000);
                }
            } else {
                rt.toneOnPos = (int) (rt.toneOnPos * secondsPer32nd * 1000000);
                rt.toneDuration = (int) (rt.toneDuration * secondsPer32nd * 1000000);
            }

            // Every tone ends 10 µs earlier than computed, so a tone does not run right up to the
            // start of the next tone at its end point.
            rt.toneDuration -= 10;
        }
    }

    /**
     * Searches every subset of the bar styles, each used at most once, for those whose durations
     * add up exactly to barLength. It returns one of the smallest such subsets, sorted longest
     * first, or an empty list if none exists.
     */
    private ArrayList<Style.InstrumentNotes.Substyle.BarStyle> findMatchingBarStylesCombination(float barLength, ArrayList<Style.InstrumentNotes.Substyle.BarStyle> barStyles) {
        Set<Style.InstrumentNotes.Substyle.BarStyle> barStylesSet = new HashSet<Style.InstrumentNotes.Substyle.BarStyle>();
        barStylesSet.addAll(barStyles);

        ArrayList<Set> combinations = new ArrayList<Set>();

        float min = Float.MAX_VALUE;

        // The power set has 2^n members for n bar styles, so the search cost doubles with each
        // added style.
        Set<Set<Style.InstrumentNotes.Substyle.BarStyle>> combSet = powerSet(barStylesSet);
        for (Set<Style.InstrumentNotes.Substyle.BarStyle> comb : combSet) {
            float sum = 0.0F;
            for (Style.InstrumentNotes.Substyle.BarStyle bs : comb) {
                sum += bs.barTime.getDuration();
            }
            // Float equality is exact, so durations have to add up to precisely the same float
            // value.
            if (sum == barLength) {
                // A smaller subset resets the candidate list. A subset of equal size joins it, so
                // the fewest parts always win.
                if (comb.size() < min) {
                    min = comb.size();
                    combinations = new ArrayList<Set>();
                    combinations.add(comb);
                } else if (comb.size() == min) {
                    combinations.add(comb);
                }
            }
        }

        if (combinations.size() > 0) {
            //Choose random
            ArrayList<Style.InstrumentNotes.Substyle.BarStyle> resultList = new ArrayList<Style.InstrumentNotes.Substyle.BarStyle>();
            // Ties are broken by a fresh random choice on every call, so repeated renders may pick
            // different combinations.
            resultList.addAll(combinations.get(new Random().nextInt(combinations.size())));

            //Sort
            Collections.sort(resultList, new Comparator<Style.InstrumentNotes.Substyle.BarStyle>() {
                @Override
                public int compare(Style.InstrumentNotes.Substyle.BarStyle o1, Style.InstrumentNotes.Substyle.BarStyle o2) {
                    return Float.valueOf(o2.barTime.getDuration()).compareTo(o1.barTime.getDuration());
                }
            });

            return resultList;
        }

        return new ArrayList<Style.InstrumentNotes.Substyle.BarStyle>();
    }

    /**
     * Builds the subsets recursively. Every subset of the rest is added both without and with the
     * first element, so n elements give 2^n sets. An empty input gives a set that holds only the
     * empty set.
     */
    public static <T> Set<Set<T>> powerSet(Set<T> originalSet) {
        Set<Set<T>> sets = new HashSet<Set<T>>();
        if (originalSet.isEmpty()) {
            sets.add(new HashSet<T>());
            return sets;
        }
        List<T> list = new ArrayList<T>(originalSet);
        T head = list.get(0);
        Set<T> rest = new HashSet<T>(list.subList(1, list.size()));
        for (Set<T> set : powerSet(rest)) {
            Set<T> newSet = new HashSet<T>();
            newSet.add(head);
            newSet.addAll(set);
            sets.add(newSet);
            sets.add(set);
        }
        return sets;
    }

    /**
     * Emits one click per beat of the time signature, with positions counted from 0 rather than
     * from pos32.
     */
    private void renderPrecountBar(ArrayList<RenderTone> renderedTones, Bar.BarTime bartime) {
        for (int i = 0; i < bartime.numerator; i++) {
            RenderTone rt = new RenderTone();
            rt.drums = true;
            rt.instrument = 250;
            rt.volume = 127;
            // In 4/4, the clicks sit at 0, 8, 16 and 24, each 8 thirty-seconds long. In 6/8 they
            // step by 4.
            rt.toneOnPos = (int) ((((float) i) / bartime.denominator) / 0.03125F);
            rt.toneDuration = (short) (1.0F / bartime.denominator / 0.03125F);
            rt.toneValue = 37;
            // Beat positions on a multiple of 8 get flag 2, and those at 4 past one get flag 1. In
            // x/8 time the clicks therefore alternate between the two flags.
            if (swing) {
                if (rt.toneOnPos % 8 == 0) {
                    rt.swingFlag = 2;
                } else if (rt.toneOnPos % 8 == 4) {
                    rt.swingFlag = 1;
                }
            }
            renderedTones.add(rt);
        }
    }

    /**
     * Start of the current bar in 32nds, summed over all bars already rendered.
     */
    int pos32;
    /**
     * Offset in 32nds of the current render step within the bar, for the instrument being
     * rendered.
     */
    int pos32current;
    /**
     * One entry per chord slot, holding the start frame, the chord index and the bar position,
     * filled by renderProjectToTone.
     */
    ArrayList<int[]> barPlaybackPositionsFrames;
    /**
     * The bar being rendered, which renderBarTones uses to find previous and next chords.
     */
    Bar currentBar;

    /**
     * Turns one bar-style pattern into RenderTones at pos32 + pos32current. Drum tones emit one
     * event per drum sound. Pitched tones choose a source chord, select chord tones by note type,
     * and then place their octaves by playback range.
     */
    private void renderBarTones(ArrayList<RenderTone> renderedTones, ArrayList<Style.InstrumentNotes.Substyle.BarStyle.Tone> renderTones, Chord chord, Style.InstrumentNotes instrumentNotes, int volume) {
        // Carries the last emitted pitch from tone to tone within this call. LOWER, HIGHER and
        // LAST_TONE chain from it, and it starts at 0.
        int lastToneValue = 0;
        Chord renderChord = chord;

        for (Style.InstrumentNotes.Substyle.BarStyle.Tone tone : renderTones) {
            if (tone.drumSounds != null) {
                //Add drums to render project
                for (int drumSound : tone.drumSounds) {
                    lastToneValue = drumSound;
                    RenderTone rt = new RenderTone();
                    rt.drums = true;
                    rt.instrument = (short) (instrumentNotes.instrument.midiID);
                    // The mixer volume is scaled by the tone's percentage and capped at 127. For
                    // example, mixer 100 at 80% gives 80.
                    rt.volume = (short) Math.min(127, volume * (tone.volume / 100.0f));
                    // startPos is 1-based. startPos 3 with startUnit 8 gives (2 / 8) / 0.03125 = 8
                    // thirty-seconds into the step.
                    rt.toneOnPos = pos32 + pos32current + (double) (tone.startPos - 1) / tone.startUnit / 0.03125;
                    // For example, durationPos 1 over durationUnit 4 lasts 8 thirty-seconds.
                    rt.toneDuration = ((double) tone.durationPos / tone.durationUnit) / 0.03125;
                    rt.toneValue = (short) lastToneValue;

                    if (swing) {
                        // Swing is judged relative to the bar start. Tones on a quarter get flag
                        // 2, tones on the off eighth get flag 1, and all others keep the default
                        // 0.
                        if ((rt.toneOnPos - pos32) % 8 == 0) {
                            rt.swingFlag = 2;
                        } else if ((rt.toneOnPos - pos32) % 8 == 4) {
                            rt.swingFlag = 1;
                        }
                    }
                    renderedTones.add(rt);
                }
            } else {
                Chord useChord = null;
                switch (tone.noteSource) {
                    case CURRENT_CHORD:
                        useChord = renderChord;
                        break;
                    case LAST_CHORD:
                        // indexOf finds the first chord equal to this one, so repeated equal
                        // chords in a bar all resolve from the first occurrence.
                        useChord = currentBar.findPreviousChord(currentBar.chords.indexOf(chord) - 1);
                        break;
                    case NEXT_CHORD:
                        // Takes the first non-empty chord after this one in the bar. Otherwise it
                        // takes the first chord of the following bar, if there is one.
                        for (int i = currentBar.chords.indexOf(chord) + 1; i < currentBar.chords.size(); i++) {
                            if (!currentBar.chords.get(i).isEmpty()) {
                                useChord = currentBar.chords.get(i);
                                break;
                            }
                        }
                        if (useChord == null && currentBar.nextBar != null) {
                            useChord = currentBar.nextBar.chords.get(0);
                        }
                        break;
                    default:
                        break;
                }

                // If the chosen source yields nothing, the current chord is used instead.
                if (useChord == null) {
                    useChord = renderChord;
                }

                ChordDefinitions.ToneInfo[] tones = ChordDefinitions.getChordTones(useChord);

                List<ChordDefinitions.ToneInfo> matchingTones = new ArrayList<ChordDefinitions.ToneInfo>();
                switch (tone.noteType) {
                    case ALL_TONES:
                        for (int i = 0; i < tones.length; i++) {
                            matchingTones.add(tones[i]);
                        }
                        break;
                    case ALL_TONES_WO_BASS:
                        // Index 0 is treated as the bass, so this takes every chord tone except
                        // the first.
                        for (int i = 1; i < tones.length; i++) {
                            matchingTones.add(tones[i]);
                        }
                        break;
                    case BASS_TONE:
                        if (tones.length > 0) {
                            matchingTones.add(tones[0]);
                        }
                        break;
                    case TONE:
                        // A val1 beyond the chord's tones selects nothing, and the tone stays
                        // silent.
                        if (tones.length >= tone.val1 + 1) {
                            matchingTones.add(tones[tone.val1]);
                        }
                        break;
                    case ADD_TONE:
                        if (tones.length >= tone.val1 + 1) {
                            // Shifts the chosen chord tone by val2 half tones on the returned
                            // ToneInfo object itself before using it.
                            tones[tone.val1].addHalfTones(tone.val2);
                            matchingTones.add(tones[tone.val1]);
                        }
                        break;
                    // Emits val1 directly as the MIDI pitch. matchingTones stays empty, so the
                    // range cases that loop over it add nothing more.
                    case ABS_TONE:
                        RenderTone rt = new RenderTone();
                        rt.drums = false;
                        rt.instrument = (short) (instrumentNotes.instrument.midiID);
                        rt.volume = (short) Math.min(127, volume * (tone.volume / 100.0f));
                        rt.toneOnPos = (double) pos32 + pos32current + (double) (tone.startPos - 1) / tone.startUnit / 0.03125;
                        rt.toneDuration = (double) tone.durationPos / tone.durationUnit / 0.03125;
                        rt.toneValue = (short) tone.val1;
                        if (swing) {
                            if ((rt.toneOnPos - pos32) % 8 == 0) {
                                rt.swingFlag = 2;
                            } else if ((rt.toneOnPos - pos32) % 8 == 4) {
                                rt.swingFlag = 1;
                            }
                        }
                        renderedTones.add(rt);

                        lastToneValue = rt.toneValue;
                        break;
                    default:
                        for (int i = 0; i < tones.length; i++) {
                            matchingTones.add(tones[i]);
                        }
                        break;
                }

                switch (tone.playbackRange) {
                    case NEAR_IN_RANGE:
                        for (ChordDefinitions.ToneInfo ti : matchingTones) {
                            // Each tone goes to the lowest octave that falls inside the range, or
                            // else to the octave nearest the range centre. Then at most four equal
                            // tones are allowed per octave.
                            putToneIntoRange(ti, tone.rangeFrom, tone.rangeTo);
                        }
                        List<ChordDefinitions.ToneInfo> tonesList = rearrangeTones(matchingTones, 4);

                        for (ChordDefinitions.ToneInfo ti : tonesList) {
                            RenderTone rt2 = new RenderTone();
                            rt2.drums = false;
                            rt2.instrument = (short) (instrumentNotes.instrument.midiID);
                            rt2.volume = (short) Math.min(127, volume * (tone.volume / 100.0f));
                            rt2.toneOnPos = (double) pos32 + pos32current + (double) (tone.startPos - 1) / tone.startUnit / 0.03125;
                            rt2.toneDuration = (double) tone.durationPos / tone.durationUnit / 0.03125;
                            rt2.toneValue = (short) ti.getMidiToneHeight();
                            if (swing) {
                                if ((rt2.toneOnPos - pos32) % 8 == 0) {
                                    rt2.swingFlag = 2;
                                } else if ((rt2.toneOnPos - pos32) % 8 == 4) {
                                    rt2.swingFlag = 1;
                                }
                            }
                            renderedTones.add(rt2);

                            lastToneValue = rt2.toneValue;
                        }
                        break;
                    case LOWER:
                        for (ChordDefinitions.ToneInfo ti : matchingTones) {
                            // Each tone is put in the highest octave below the previous pitch, so
                            // the chord comes out as a falling line.
                            putToneLower(ti, lastToneValue);
                            RenderTone rt2 = new RenderTone();
                            rt2.drums = false;
                            rt2.instrument = (short) (instrumentNotes.instrument.midiID);
                            rt2.volume = (short) Math.min(127, volume * (tone.volume / 100.0f));
                            rt2.toneOnPos = (double) pos32 + pos32current + (double) (tone.startPos - 1) / tone.startUnit / 0.03125;
                            rt2.toneDuration = (double) tone.durationPos / tone.durationUnit / 0.03125;
                            rt2.toneValue = (short) ti.getMidiToneHeight();
                            if (swing) {
                                if ((rt2.toneOnPos - pos32) % 8 == 0) {
                                    rt2.swingFlag = 2;
                                } else if ((rt2.toneOnPos - pos32) % 8 == 4) {
                                    rt2.swingFlag = 1;
                                }
                            }
                            renderedTones.add(rt2);

                            lastToneValue = rt2.toneValue;
                        }
                        break;
                    case HIGHER:
                        for (ChordDefinitions.ToneInfo ti : matchingTones) {
                            // Each tone is put in the lowest octave above the previous pitch, so
                            // the chord comes out as a rising line.
                            putToneHigher(ti, lastToneValue);
                            RenderTone rt2 = new RenderTone();
                            rt2.drums = false;
                            rt2.instrument = (short) (instrumentNotes.instrument.midiID);
                            rt2.volume = (short) Math.min(127, volume * (tone.volume / 100.0f));
                            rt2.toneOnPos = (double) pos32 + pos32current + (double) (tone.startPos - 1) / tone.startUnit / 0.03125;
                            rt2.toneDuration = (double) tone.durationPos / tone.durationUnit / 0.03125;
                            rt2.toneValue = (short) ti.getMidiToneHeight();
                            if (swing) {
                                if ((rt2.toneOnPos - pos32) % 8 == 0) {
                                    rt2.swingFlag = 2;
                                } else if ((rt2.toneOnPos - pos32) % 8 == 4) {
                                    rt2.swingFlag = 1;
                                }
                            }
                            renderedTones.add(rt2);

                            lastToneValue = rt2.toneValue;
                        }
                        break;
                    case LAST_TONE:
                        RenderTone rt2 = new RenderTone();
                        rt2.drums = false;
                        rt2.instrument = (short) (instrumentNotes.instrument.midiID);
                        rt2.volume = (short) Math.min(127, volume * (tone.volume / 100.0f));
                        rt2.toneOnPos = (double) pos32 + pos32current + (double) (tone.startPos - 1) / tone.startUnit / 0.03125;
                        rt2.toneDuration = (double) tone.durationPos / tone.durationUnit / 0.03125;
                        // Repeats the previous pitch of this call. If nothing was emitted before,
                        // this is 0.
                        rt2.toneValue = (short) lastToneValue;
                        if (swing) {
                            if ((rt2.toneOnPos - pos32) % 8 == 0) {
                                rt2.swingFlag = 2;
                            } else if ((rt2.toneOnPos - pos32) % 8 == 4) {
                                rt2.swingFlag = 1;
                            }
                        }
                        renderedTones.add(rt2);

                        lastToneValue = rt2.toneValue;
                        break;
                    case WIDE_RANGE:
                        // First tries a random octave search that keeps neighbouring steps small,
                        // with at most three tones per octave. A single tone passes unchanged and
                        // keeps its current octave.
                        if (putTonesIntoWideRange(matchingTones, tone.rangeFrom, tone.rangeTo)) {
                            List<ChordDefinitions.ToneInfo> tonesList2 = rearrangeTones(matchingTones, 3);

                            for (ChordDefinitions.ToneInfo ti : tonesList2) {
                                RenderTone rt3 = new RenderTone();
                                rt3.drums = false;
                                rt3.instrument = (short) (instrumentNotes.instrument.midiID);
                                rt3.volume = (short) Math.min(127, volume * (tone.volume / 100.0f));
                                rt3.toneOnPos = (double) pos32 + pos32current + (double) (tone.startPos - 1) / tone.startUnit / 0.03125;
                                rt3.toneDuration = (double) tone.durationPos / tone.durationUnit / 0.03125;
                                rt3.toneValue = (short) ti.getMidiToneHeight();
                                if (swing) {
                                    if ((rt3.toneOnPos - pos32) % 8 == 0) {
                                        rt3.swingFlag = 2;
                                    } else if ((rt3.toneOnPos - pos32) % 8 == 4) {
                                        rt3.swingFlag = 1;
                                    }
                                }
                                renderedTones.add(rt3);

                                lastToneValue = rt3.toneValue;
                            }
                        } else {
                            // When the search fails, falls back to the same placement as
                            // NEAR_IN_RANGE.
                            for (ChordDefinitions.ToneInfo ti : matchingTones) {
                                putToneIntoRange(ti, tone.rangeFrom, tone.rangeTo);
                            }
                            List<ChordDefinitions.ToneInfo> rangeTonesList = rearrangeTones(matchingTones, 4);

                            for (ChordDefinitions.ToneInfo ti : rangeTonesList) {
                                RenderTone rt2b = new RenderTone();
                                rt2b.drums = false;
                                rt2b.instrument = (short) (instrumentNotes.instrument.midiID);
                                rt2b.volume = (short) Math.min(127, volume * (tone.volume / 100.0f));
                                rt2b.toneOnPos = (double) pos32 + pos32current + (double) (tone.startPos - 1) / tone.startUnit / 0.03125;
                                rt2b.toneDuration = (double) tone.durationPos / tone.durationUnit / 0.03125;
                                rt2b.toneValue = (short) ti.getMidiToneHeight();
                                if (swing) {
                                    if ((rt2b.toneOnPos - pos32) % 8 == 0) {
                                        rt2b.swingFlag = 2;
                                    } else if ((rt2b.toneOnPos - pos32) % 8 == 4) {
                                        rt2b.swingFlag = 1;
                                    }
                                }
                                renderedTones.add(rt2b);

                                lastToneValue = rt2b.toneValue;
                            }

                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Walks the tones in order. A tone whose octave already holds maxEqualTonesPerOctave tones, or
     * which equals a tone already kept, is moved up an octave at a time until neither holds. The
     * ToneInfo objects are changed in place and returned in a new list.
     */
    private ArrayList<ChordDefinitions.ToneInfo> rearrangeTones(List<ChordDefinitions.ToneInfo> tones, int maxEqualTonesPerOctave) {
        ArrayList<ChordDefinitions.ToneInfo> tonesRet = new ArrayList<ChordDefinitions.ToneInfo>();
        // Counts are indexed by octave + 25, covering octaves −25 to 24.
        int[] toneCountInOctave = new int[25 * 2];

        for (ChordDefinitions.ToneInfo tone : tones) {
            if (toneCountInOctave[tone.octave + 25] == maxEqualTonesPerOctave || tonesRet.contains(tone)) {
                int octave = tone.octave;
                //Move the tone up until an octave with free space is found
                while (++octave < 50) {
                    tone.octave = octave;
                    // The octave is changed before contains is checked, so the duplicate test
                    // compares the tone at its new octave.
                    if (toneCountInOctave[octave + 25] < maxEqualTonesPerOctave && !tonesRet.contains(tone)) {
                        break;
                    }
                }
            }
            toneCountInOctave[tone.octave + 25]++;
            tonesRet.add(tone);
        }

        return tonesRet;
    }

    /**
     * Runs 50 random rounds, drawing octaves from −10 to 9 for each tone until its pitch falls
     * inside the range. It keeps the round with the smallest average jump between neighbours and
     * writes those octaves back.
     */
    private boolean putTonesIntoWideRange(List<ChordDefinitions.ToneInfo> tones, int rangeFrom, int rangeTo) {
        if (tones.size() == 1) {
            return true;
        }

        Random rand = new Random();

        int[] optimumOctaves = new int[tones.size()];
        float minDeltaWideRange = Float.MAX_VALUE;

        for (int i = 0; i < 50; i++) {
            for (int k = 0; k < tones.size(); k++) {
                int tries = 0;
                boolean success = false;
                while (!success) {
                    tries++;
                    tones.get(k).octave = rand.nextInt(20) - 10;
                    // The count is checked after the draw but before the range test. If 99 draws
                    // in a row miss the range, the method returns false and the tones keep their
                    // last random octaves.
                    if (tries == 100) {
                        return false;
                    }

                    if (tones.get(k).getMidiToneHeight() >= rangeFrom && tones.get(k).getMidiToneHeight() <= rangeTo) {
                        success = true;
                    }
                }
            }

            //Compare tone
            float deltasum = getWideRangeValue(tones);
            if (deltasum < minDeltaWideRange) {
                for (int k = 0; k < tones.size(); k++) {
                    optimumOctaves[k] = tones.get(k).octave;
                }

                minDeltaWideRange = deltasum;
            }
        }

        if (minDeltaWideRange == Float.MAX_VALUE) {
            return false;
        } else {
            for (int i = 0; i < tones.size(); i++) {
                tones.get(i).octave = optimumOctaves[i];
            }

            return true;
        }
    }

    /**
     * Averages the absolute pitch step over the list size. Pitches 60, 64 and 67 give (4 + 3) / 3
     * ≈ 2.33.
     */
    private float getWideRangeValue(List<ChordDefinitions.ToneInfo> tones) {
        int seqLength = tones.size();

        float deltaSum = 0;
        for (int i = 0; i < seqLength - 1; i++) {
            deltaSum += Math.abs(tones.get(i).getMidiToneHeight() - tones.get(i + 1).getMidiToneHeight());
        }
        return deltaSum / tones.size();
    }

    /**
     * Scans octaves from 10 down to −10 and stops at the first pitch below the limit, which is the
     * highest such octave. If none is below it, the tone ends at octave −10.
     */
    private void putToneLower(ChordDefinitions.ToneInfo tone, int limit) {
        for (int i = 10; i >= -10; i--) {
            tone.octave = i;

            if (tone.getMidiToneHeight() < limit) {
                break;
            }
        }
    }

    /**
     * Scans octaves from −10 up to 9 and stops at the first pitch above the limit, which is the
     * lowest such octave. If none is above it, the tone ends at octave 9.
     */
    private void putToneHigher(ChordDefinitions.ToneInfo tone, int limit) {
        for (int i = -10; i < 10; i++) {
            tone.octave = i;

            if (tone.getMidiToneHeight() > limit) {
                break;
            }
        }
    }

    private void putToneIntoRange(ChordDefinitions.ToneInfo tone, int rangeFrom, int rangeTo) {
        tone.octave = 0;
        int optimumOctave = 0;
        // Integer division gives the centre. A range of 48 to 72 has centre 60.
        int centralPoint = rangeFrom + ((rangeTo - rangeFrom) / 2);
        int minDistance = Integer.MAX_VALUE;
        for (int i = -10; i < 10; i++) {
            tone.octave = i;

            int toneValue = tone.getMidiToneHeight();

            // Returns at the lowest octave whose pitch lies inside the inclusive range.
            if (toneValue >= rangeFrom && toneValue <= rangeTo) {
                return;
            } else {
                int d = Math.abs(centralPoint - toneValue);
                if (d < minDistance) {
                    optimumOctave = i;
                    minDistance = d;
                }
            }
        }

        //If not in range, set to optimum
        tone.octave = optimumOctave;
    }

    /**
     * Returns the tone list of the first condition that holds, taken in order. A condition with no
     * comparator wins on the spot, whatever its type. If none holds, it returns the first ELSE
     * condition's tones, or null when there is none.
     */
    private ArrayList<Style.InstrumentNotes.Substyle.BarStyle.Tone> evaluateBarstyleConditions(Style.InstrumentNotes.Substyle.BarStyle barStyle) {
        for (Style.InstrumentNotes.Substyle.BarStyle.Condition condition : barStyle.conditions) {
            if (condition.comparator == null) {
                return condition.tones;
            } else if (condition.conditionType == Style.InstrumentNotes.Substyle.BarStyle.Condition.ConditionType.NORMAL && globalVars.containsKey(condition.leftSideValue)) {
                boolean proven = false;
                if (condition.comparator == Style.InstrumentNotes.Substyle.BarStyle.Condition.Comparator.EQUAL) {
                    if (condition.rightSideValue.equalsIgnoreCase(globalVars.get(condition.leftSideValue))) {
                        proven = true;
                    }
                } else {
                    if (!condition.rightSideValue.equalsIgnoreCase(globalVars.get(condition.leftSideValue))) {
                        proven = true;
                    }
                }

                if (proven) {
                    return condition.tones;
                }
            }
        }

        for (Style.InstrumentNotes.Substyle.BarStyle.Condition condition : barStyle.conditions) {
            if (condition.conditionType == Style.InstrumentNotes.Substyle.BarStyle.Condition.ConditionType.ELSE) {
                return condition.tones;
            }
        }

        return null;
    }

    /**
     * Picks one candidate at random, weighted by probability, counting only bar styles that have
     * at least one condition. A single candidate is returned as is, even without conditions.
     */
    private Style.InstrumentNotes.Substyle.BarStyle getRenderBarstyle(ArrayList<Style.InstrumentNotes.Substyle.BarStyle> barStyles) {
        if (barStyles.size() == 1) {
            return barStyles.get(0);
        }

        int sumProbabilities = 0;

        for (int i = 0; i < barStyles.size(); i++) {
            if (barStyles.get(i).conditions.size() > 0) {
                sumProbabilities += barStyles.get(i).probability;
            }
        }

        if (sumProbabilities == 0) {
            return null;
        }

        // With probabilities 1 and 3, a draw of 0 picks the first candidate and draws 1 to 3 pick
        // the second.
        int rand = new Random().nextInt(sumProbabilities);
        int probSum = 0;

        for (int i = 0; i < barStyles.size(); i++) {
            if (barStyles.get(i).conditions.size() > 0) {
                probSum += barStyles.get(i).probability;

                if (rand < probSum) {
                    return barStyles.get(i);
                }
            }
        }

        return barStyles.get(barStyles.size() - 1);
    }

    /**
     * Find barStyles which have given barLength
     *
     * @param barLength
     * @param barStyles
     * @return List of barStyles
     */
    private ArrayList<Style.InstrumentNotes.Substyle.BarStyle> findMatchingBarStyles(float barLength, ArrayList<Style.InstrumentNotes.Substyle.BarStyle> barStyles) {
        ArrayList<Style.InstrumentNotes.Substyle.BarStyle> matchingBarStyles = new ArrayList<Style.InstrumentNotes.Substyle.BarStyle>();
        for (int i = 0; i < barStyles.size(); i++) {
            // Exact float comparison, so a bar style matches only when its duration equals the
            // merged step length precisely.
            if (barStyles.get(i).barTime.getDuration() == barLength) {
                matchingBarStyles.add(barStyles.get(i));
            }
        }

        return matchingBarStyles;
    }

    /**
     * Holds positions and durations in 32nds until conversion, then in microseconds. swingFlag is
     * 1 for an off-beat eighth, 2 for an on-beat one, and 0 otherwise.
     */
    static class RenderTone {
        double toneOnPos;
        double toneDuration;
        short swingFlag;
        short toneValue;
        short instrument;
        short volume;
        boolean drums;
    }

    class NoSuitableBarStyleFoundException extends Exception {
    }

    class SubstyleNotFoundException extends Exception {
    }

    private static ChordDefinitions.ToneInfo[] stretchTones(ChordDefinitions.ToneInfo[] tones, int maxTones) {
        int[] toneCountInOctave = new int[10 * 2 + 1];

        for (int i = 0; i < tones.length; i++) {

            if (toneCountInOctave[tones[i].octave + 10] >= maxTones) {
                int octave = tones[i].octave;
                while (octave + 1 <= 10) {
                    ++octave;
                    if (toneCountInOctave[octave + 10] < maxTones) {
                        toneCountInOctave[octave + 10]++;
                        tones[i].octave = octave;
                        break;
                    }
                }
            } else {
                toneCountInOctave[tones[i].octave + 10]++;
            }
        }

        return tones;
    }

    /**
     * Multiplies seconds per 32nd at this tempo by the sample rate, then adds a fixed 22050 frames
     * to every position before truncating to an int.
     */
    public static int convert32ToFrames(int pos32, int tempo) {
        return (int) (pos32 * (60.0f / tempo / 8.0f) * AudioPlayer.SAMPLE_RATE + 22050);
    }
}
