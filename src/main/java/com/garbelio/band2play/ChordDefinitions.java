/*
 * Turns chord symbols into spelled tones, and transposes chord symbols as text. getChordTones
 * lowercases the name and splits off a slash bass. It maps the root to a circle-of-fifths position
 * and looks the rest up in a table of tones spelled over C. It then moves each tone to the root
 * with transpose and, for a slash chord, puts a bass tone in front. transposechord does the same
 * root split on text, shifts the root and any bass by a number of fifths and rebuilds the name.
 * Both use the same positions: C 0, G 1, F -1, from Fb -8 up to B# 12. ToneInfo and
 * getMIDIToneHeight give the degree, accidental and octave encoding, and the pitch that transpose
 * uses to check each spelling.
 */
package com.garbelio.band2play;

/**
 * The outer class keeps no state and all its own methods are static; the tone data lives in the
 * nested ToneInfo.
 */
public class ChordDefinitions {
	/**
	 * Returns the chord's tones as degree and accidental at octave 0, root first in the order of
	 * the quality table, with the bass in slot 0 when there is a slash. A length-one array means
	 * no tones. Its entry is a default ToneInfo for a blank name, and null when the root, the
	 * quality or a transposition is not recognized. Example: "Am7" gives A, C, E, G.
	 */
	public static ToneInfo[] getChordTones(Chord thechord) {
		int rootoffset = 100;
		int bassOffset = 0;
		String root;
		// Matching ignores case because the whole name is lowercased first, so "Am7" and "AM7"
		// both read as "am7", and a capital M cannot mark a major seventh.
		String chordName = thechord.toString().toLowerCase();
		chordName = chordName.trim();
		String slashtext = "";
		String chordtext = "";
		// A blank name returns one default ToneInfo whose fields are all 0, unlike the failures
		// below, which return a single null entry.
		if (chordName.equals("")) {
			ToneInfo[] emptyTones = new ToneInfo[1];
			emptyTones[0] = new ToneInfo();
			return emptyTones;
		}
		// Everything after the first slash, trimmed, is the bass; chordName keeps only the part
		// before it.
		if ((chordName.indexOf("/", 0)) + 1 > 0) {
			// For "c/e" the slash is at index 1, so slashtext is "e" and chordName becomes "c".
			// The test indexOf + 1 > 0 is the same as finding a slash at all.
			slashtext = chordName.substring((chordName.indexOf(
					"/", 0)) + 1);
			slashtext = slashtext.trim();
			chordName = chordName.substring(0,
					((chordName.indexOf("/", 0)) + 1) - 1);
		}
		// Only names of three or more characters can hold the "b5" pattern at index 1. Shorter
		// names go through midString, so reading a second character of "c" gives "" instead of
		// throwing.
		if (chordName.length() > 2) {
			// When the second and third characters are "b5" and the chord's root is a single
			// letter, that letter is followed by a flat fifth. So B with "b5" is B with a flat
			// fifth, while Bb with "5", written the same, is a power chord on Bb. This test must
			// run before the check for "#" or "b" as the second character.
			if (chordName.substring(1, 3).equals("b5") && thechord.bassTone.length() == 1) {
				root = chordName.substring(0, 1);
			} else {
				// A "#" or "b" in second place makes a two-letter root such as "f#" or "bb".
				// Otherwise the root is one letter, and text such as "m7" stays for the quality.
				if (chordName.substring(1, 2).equals("#")
						|| chordName.substring(1, 2).equals("b")) {
					root = midString(chordName, 0, 2);
				} else {
					root = midString(chordName, 0, 1);
				}
			}
		} else {
			// For "c", midString(chordName, 1, 2) is "", so the root is "c"; for "eb" it is "b",
			// so the root is "eb". A name that is only a bass, such as "/e", leaves chordName
			// empty, so root is "" and the unknown-root result follows.
			if (midString(chordName, 1, 2).equals("#")
					|| midString(chordName, 1, 2).equals("b")) {
				root = midString(chordName, 0, 2);
			} else {
				root = midString(chordName, 0, 1);
			}
		}
		// Each root maps to its place on the circle of fifths. Steps up are fifths (C 0, G 1, D 2,
		// up to B# 12), and steps down are fourths (F -1, Bb -2, down to Fb -8). A sharp lies 7
		// places above its letter and a flat 7 below, so c# is 7 and cb is -7. transpose reads
		// these same numbers.
		if (root.equals("cb")) {
			rootoffset = -7;
		} else if (root.equals("c")) {
			rootoffset = 0;
		} else if (root.equals("c#")) {
			rootoffset = 7;
		} else if (root.equals("db")) {
			rootoffset = -5;
		} else if (root.equals("d")) {
			rootoffset = 2;
		} else if (root.equals("d#")) {
			rootoffset = 9;
		} else if (root.equals("eb")) {
			rootoffset = -3;
		} else if (root.equals("e")) {
			rootoffset = 4;
		} else if (root.equals("e#")) {
			rootoffset = 11;
		} else if (root.equals("fb")) {
			rootoffset = -8;
		} else if (root.equals("f")) {
			rootoffset = -1;
		} else if (root.equals("f#")) {
			rootoffset = 6;
		} else if (root.equals("gb")) {
			rootoffset = -6;
		} else if (root.equals("g")) {
			rootoffset = 1;
		} else if (root.equals("g#")) {
			rootoffset = 8;
		} else if (root.equals("ab")) {
			rootoffset = -4;
		} else if (root.equals("a")) {
			rootoffset = 3;
		} else if (root.equals("a#")) {
			rootoffset = 10;
		} else if (root.equals("bb")) {
			rootoffset = -2;
		} else if (root.equals("b")) {
			rootoffset = 5;
		} else if (root.equals("b#")) {
			rootoffset = 12;
		} else {
			// Any other root, such as "h", keeps 100. No tone is built for it, and a single null
			// entry is returned.
			rootoffset = 100;
		}
		// The bass uses the same positions but compares the whole text after the slash, so only a
		// bare note name such as "g#" is found; anything longer falls to the default.
		if (slashtext.equals("cb")) {
			bassOffset = -7;
		} else if (slashtext.equals("c")) {
			bassOffset = 0;
		} else if (slashtext.equals("c#")) {
			bassOffset = 7;
		} else if (slashtext.equals("db")) {
			bassOffset = -5;
		} else if (slashtext.equals("d")) {
			bassOffset = 2;
		} else if (slashtext.equals("d#")) {
			bassOffset = 9;
		} else if (slashtext.equals("eb")) {
			bassOffset = -3;
		} else if (slashtext.equals("e")) {
			bassOffset = 4;
		} else if (slashtext.equals("e#")) {
			bassOffset = 11;
		} else if (slashtext.equals("fb")) {
			bassOffset = -8;
		} else if (slashtext.equals("f")) {
			bassOffset = -1;
		} else if (slashtext.equals("f#")) {
			bassOffset = 6;
		} else if (slashtext.equals("gb")) {
			bassOffset = -6;
		} else if (slashtext.equals("g")) {
			bassOffset = 1;
		} else if (slashtext.equals("g#")) {
			bassOffset = 8;
		} else if (slashtext.equals("ab")) {
			bassOffset = -4;
		} else if (slashtext.equals("a")) {
			bassOffset = 3;
		} else if (slashtext.equals("a#")) {
			bassOffset = 10;
		} else if (slashtext.equals("bb")) {
			bassOffset = -2;
		} else if (slashtext.equals("b")) {
			bassOffset = 5;
		} else if (slashtext.equals("b#")) {
			bassOffset = 12;
		} else {
			// An unknown bass is 0, the position of C, not a failure value. Since a bass is added
			// whenever text follows the slash, "g/x" gets a C in front.
			bassOffset = 0;
		}
		// root is always a prefix of chordName, so what follows it is the quality, matched exactly
		// below.
		chordtext = chordName.substring(root.length());
		// firsttest keeps one null slot unless a quality below matches; the code after the table
		// treats length 1 as no tones.
		ToneInfo[] firsttest = new ToneInfo[1];
		// Each entry spells the chord as if its root were C, at octave 0, so the empty quality
		// gives C, E, G and a flat third gives Eb. The real root is applied after the table.
		if (chordtext.equals("")) {
			firsttest = new ToneInfo[3];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
		} else if (chordtext.equals("m")) {
			firsttest = new ToneInfo[3];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[1].accidental = 2;
			firsttest[2].toneNumber = 5;
		} else if ((chordtext.equals("m2")) || (chordtext.equals("madd2"))
				|| (chordtext.equals("m9"))) {
			firsttest = new ToneInfo[4];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[1].accidental = 2;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 2;
		} else if (chordtext.equals("7")) {
			firsttest = new ToneInfo[4];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[3].accidental = 2;
		} else if (chordtext.equals("5")) {
			firsttest = new ToneInfo[3];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 5;
			firsttest[2].toneNumber = 1;
		} else if (chordtext.equals("sus2")) {
			firsttest = new ToneInfo[3];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 2;
			firsttest[2].toneNumber = 5;
		} else if (chordtext.equals("sus27")) {
			firsttest = new ToneInfo[4];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 2;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[3].accidental = 2;
		} else if (chordtext.equals("m#7")) {
			firsttest = new ToneInfo[4];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[1].accidental = 2;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
		} else if (chordtext.equals("7b5")) {
			firsttest = new ToneInfo[4];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[2].accidental = 2;
			firsttest[3].toneNumber = 7;
			firsttest[3].accidental = 2;
		} else if (chordtext.equals("7#5")) {
			firsttest = new ToneInfo[4];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[2].accidental = 1;
			firsttest[3].toneNumber = 7;
			firsttest[3].accidental = 2;
		} else if (chordtext.equals("9b5")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[2].accidental = 2;
			firsttest[3].toneNumber = 7;
			firsttest[3].accidental = 2;
			firsttest[4].toneNumber = 2;
		} else if (chordtext.equals("9#5")) {
			firsttest = new ToneInfo[4];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[2].accidental = 1;
			firsttest[3].toneNumber = 2;
		} else if (chordtext.equals("maj9")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[4].toneNumber = 2;
		} else if (chordtext.equals("m11")) {
			firsttest = new ToneInfo[6];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[5] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[1].accidental = 2;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[3].accidental = 2;
			firsttest[4].toneNumber = 2;
			firsttest[5].toneNumber = 4;
		} else if (chordtext.equals("maj13")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 6;
			firsttest[4].toneNumber = 7;
		} else if (chordtext.equals("13")) {
			firsttest = new ToneInfo[4];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 6;
		} else if (chordtext.equals("11")) {
			firsttest = new ToneInfo[4];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 4;
		} else if ((chordtext.equals("add2")) || (chordtext.equals("9"))
				|| (chordtext.equals("add9")) || (chordtext.equals("2"))) {
			firsttest = new ToneInfo[4];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 2;
		} else if (chordtext.equals("m7")) {
			firsttest = new ToneInfo[4];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[1].accidental = 2;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[3].accidental = 2;
		} else if (chordtext.equals("m7b9")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[1].accidental = 2;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[3].accidental = 2;
			firsttest[4].toneNumber = 2;
			firsttest[4].accidental = 2;
		} else if (chordtext.equals("m7#9")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[1].accidental = 2;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[3].accidental = 2;
			firsttest[4].toneNumber = 2;
			firsttest[4].accidental = 1;
		} else if (chordtext.equals("maj7")) {
			firsttest = new ToneInfo[4];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
		} else if ((chordtext.equals("sus4")) || (chordtext.equals("4"))
				|| (chordtext.equals("sus"))) {
			firsttest = new ToneInfo[3];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 4;
			firsttest[2].toneNumber = 5;
		} else if (chordtext.equals("2sus4") || (chordtext.equals("24"))) {
			firsttest = new ToneInfo[4];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 2;
			firsttest[2].toneNumber = 4;
			firsttest[3].toneNumber = 5;
		} else if (chordtext.equals("2sus47") || (chordtext.equals("247"))) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 2;
			firsttest[2].toneNumber = 4;
			firsttest[3].toneNumber = 5;
			firsttest[4].toneNumber = 7;
			firsttest[4].accidental = 2;
		} else if ((chordtext.equals("sus7") || (chordtext.equals("47")))
				|| (chordtext.equals("sus47"))) {
			firsttest = new ToneInfo[4];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 4;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[3].accidental = 2;
		} else if (chordtext.equals("b5")) {
			firsttest = new ToneInfo[3];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[2].accidental = 2;
		} else if ((chordtext.equals("dim")) || (chordtext.equals("\u00b0"))) {
			firsttest = new ToneInfo[3];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[1].accidental = 2;
			firsttest[2].toneNumber = 5;
			firsttest[2].accidental = 2;
		} else if ((chordtext.equals("dim7")) || (chordtext.equals("\u00b07"))) {
			firsttest = new ToneInfo[4];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[1].accidental = 2;
			firsttest[2].toneNumber = 5;
			firsttest[2].accidental = 2;
			firsttest[3].toneNumber = 7;
			// Accidental 4 is a double flat, so the seventh is Bbb over C, nine half tones above
			// the root.
			firsttest[3].accidental = 4;
		} else if (chordtext.equals("aug")) {
			firsttest = new ToneInfo[3];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[2].accidental = 1;
		} else if (chordtext.equals("m6")) {
			firsttest = new ToneInfo[4];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[1].accidental = 2;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 6;
		} else if (chordtext.equals("6")) {
			firsttest = new ToneInfo[4];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 6;
		} else if (chordtext.equals("7sus4")) {
			firsttest = new ToneInfo[4];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 4;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[3].accidental = 2;
		} else if ((chordtext.equals("m79")) || (chordtext.equals("m27"))
				|| (chordtext.equals("m7add2"))) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[1].accidental = 2;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[3].accidental = 2;
			firsttest[4].toneNumber = 2;
		} else if (chordtext.equals("maj79")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[4].toneNumber = 2;
		} else if (chordtext.equals("maj7b9")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[4].toneNumber = 2;
			firsttest[4].accidental = 2;
		} else if (chordtext.equals("maj7#9")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[4].toneNumber = 2;
			firsttest[4].accidental = 1;
		} else if (chordtext.equals("maj7#11")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[4].toneNumber = 4;
			firsttest[4].accidental = 1;
		} else if (chordtext.equals("maj7b11")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[4].toneNumber = 4;
			firsttest[4].accidental = 2;
		} else if (chordtext.equals("maj713")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[4].toneNumber = 6;
		} else if (chordtext.equals("maj7b13")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[4].toneNumber = 6;
			firsttest[4].accidental = 2;
		} else if (chordtext.equals("maj7#13")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[4].toneNumber = 6;
			firsttest[4].accidental = 1;
		} else if (chordtext.equals("maj7#5")) {
			firsttest = new ToneInfo[4];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[2].accidental = 1;
			firsttest[3].toneNumber = 7;
		} else if (chordtext.equals("maj7#59")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[2].accidental = 1;
			firsttest[3].toneNumber = 7;
			firsttest[4].toneNumber = 2;
		} else if (chordtext.equals("mmaj7")) {
			firsttest = new ToneInfo[4];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[1].accidental = 2;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
		} else if (chordtext.equals("mmaj79")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[1].accidental = 2;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[4].toneNumber = 2;
		} else if (chordtext.equals("maj7b5")) {
			firsttest = new ToneInfo[4];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[2].accidental = 2;
			firsttest[3].toneNumber = 7;
		} else if (chordtext.equals("m7b5")) {
			firsttest = new ToneInfo[4];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[1].accidental = 2;
			firsttest[2].toneNumber = 5;
			firsttest[2].accidental = 2;
			firsttest[3].toneNumber = 7;
			firsttest[3].accidental = 2;
		} else if (chordtext.equals("aug7") || (chordtext.equals("+7"))) {
			firsttest = new ToneInfo[4];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[2].accidental = 1;
			firsttest[3].toneNumber = 7;
			firsttest[3].accidental = 2;
		} else if (chordtext.equals("69")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 6;
			firsttest[4].toneNumber = 2;
		} else if (chordtext.equals("m69")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[1].accidental = 2;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 6;
			firsttest[4].toneNumber = 2;
		} else if (chordtext.equals("m911")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[1].accidental = 2;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 2;
			firsttest[4].toneNumber = 4;
		} else if (chordtext.equals("m9b11")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[1].accidental = 2;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 2;
			firsttest[4].toneNumber = 4;
			firsttest[4].accidental = 2;
		} else if (chordtext.equals("m9#11")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[1].accidental = 2;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 2;
			firsttest[4].toneNumber = 4;
			firsttest[4].accidental = 1;
		} else if (chordtext.equals("m6b9")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[1].accidental = 2;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 6;
			firsttest[4].toneNumber = 2;
			firsttest[4].accidental = 2;
		} else if (chordtext.equals("m6#9")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[1].accidental = 2;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 6;
			firsttest[4].toneNumber = 2;
			firsttest[4].accidental = 1;
		} else if (chordtext.equals("79")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[3].accidental = 2;
			firsttest[4].toneNumber = 2;
		} else if (chordtext.equals("7b9")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[3].accidental = 2;
			firsttest[4].toneNumber = 2;
			firsttest[4].accidental = 2;
		} else if (chordtext.equals("7#9")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[3].accidental = 2;
			firsttest[4].toneNumber = 2;
			firsttest[4].accidental = 1;
		} else if (chordtext.equals("7#9b13")) {
			// One of the two six-tone entries, with "m11": root, third, fifth, b7, #9 as degree 2
			// sharp, and b13 as degree 6 flat.
			firsttest = new ToneInfo[6];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[5] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[3].accidental = 2;
			firsttest[4].toneNumber = 2;
			firsttest[4].accidental = 1;
			firsttest[5].toneNumber = 6;
			firsttest[5].accidental = 2;
		} else if (chordtext.equals("7#11")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[3].accidental = 2;
			firsttest[4].toneNumber = 4;
			firsttest[4].accidental = 1;
		} else if (chordtext.equals("713")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[3].accidental = 2;
			firsttest[4].toneNumber = 6;
		} else if (chordtext.equals("7b13")) {
			firsttest = new ToneInfo[5];
			firsttest[0] = new ToneInfo();
			firsttest[1] = new ToneInfo();
			firsttest[2] = new ToneInfo();
			firsttest[3] = new ToneInfo();
			firsttest[4] = new ToneInfo();
			firsttest[0].toneNumber = 1;
			firsttest[1].toneNumber = 3;
			firsttest[2].toneNumber = 5;
			firsttest[3].toneNumber = 7;
			firsttest[3].accidental = 2;
			firsttest[4].toneNumber = 6;
			firsttest[4].accidental = 2;
		}
		// Tones are built only when the root was recognized; a failed root returns a fresh array
		// with one null entry.
		if (rootoffset != 100) {
			// A length of 1 means no quality matched, since every table entry has at least three
			// tones.
			if ((firsttest.length != 1)) {
				// A C root needs no move, so the table tones are returned as spelled.
				if (rootoffset != 0) {
					for (int a = 0; a < firsttest.length; a++) {
						// Traced for "Am7": position 3 moves each tone down two degrees and three
						// half tones, so C, Eb, G, Bb become A, C, E, G.
						firsttest[a] = transpose(firsttest[a].clone(),
								rootoffset);
						// -1 means no accidental from double flat to double sharp fits. The whole
						// chord is then dropped, and because the new array has length 1, the bass
						// step is skipped and this one-null array is returned.
						if (firsttest[a].toneNumber == -1) {
							firsttest = new ToneInfo[1];
							break;
						}
					}
				}
				// Any text after the slash adds a bass, even when it matched no note name.
				if (slashtext.length() > 0 && firsttest.length != 1) {
					ToneInfo[] tonesWithBass;
					// The new array is one longer. arraycopy fills slots 0 to n-1 and leaves the
					// last one null. The loop then moves each tone up one slot, starting at the
					// top, so no tone is overwritten before it is copied.
					tonesWithBass = new ToneInfo[firsttest.length + 1];
					if(firsttest!=null)
	        		System.arraycopy( firsttest, 0, tonesWithBass, 0, Math.min(firsttest.length, tonesWithBass.length) );
					for (int a = tonesWithBass.length - 1; a >= 1; a--) {
						// The moved tones are clones, so slot 0 still holds the same object as
						// firsttest[0] and can be rewritten as the bass without changing the root
						// now in slot 1.
						tonesWithBass[a] = tonesWithBass[a - 1].clone();
					}
					// Slot 0 becomes the bass. It starts from degree 1 natural (C) and is moved by
					// the bass position, so "c/e" gives bassOffset 4 and an E in front of C, E, G.
					// Its octave stays 0.
					tonesWithBass[0].toneNumber = 1;
					tonesWithBass[0].accidental = 0;
					tonesWithBass[0] = transpose(tonesWithBass[0].clone(),
							bassOffset);
					// The result is the bass followed by all chord tones, so "c/e" has four
					// entries: E, C, E, G.
					return tonesWithBass;
				} else {
					return firsttest;
				}
			} else {
				return new ToneInfo[1];
			}
		} else {
			return new ToneInfo[1];
		}
	}

	/**
	 * Moves a tone by a circle-of-fifths position, the same numbers getChordTones uses for roots,
	 * and keeps a correct spelling. The letter first moves down by degreesDown degrees. Then
	 * accidentals 0 to 4 are tried until one makes the pitch exactly halfTonesDown half tones lower.
	 * Example: E (degree 3, height 64) moved by D (2) goes six degrees down to F one octave lower
	 * (53). That is 11 apart and 10 is needed, so the result is F sharp (54). The result is always
	 * in octave 0, and toneNumber is -1 when no accidental fits. The tone passed in is not
	 * changed.
	 */
	private static ToneInfo transpose(ToneInfo tone, int fifths) {
		int degreesDown;
		int halfTonesDown;
		boolean tonefound;
		// result is moved, while tone stays as the fixed pitch to measure from.
		ToneInfo result = tone.clone();
		int step, accidental;
		// Position 0 returns the copy before the octave reset at the end, so here the tone keeps
		// its own octave.
		if (fifths == 0) {
			return (result);
		}
		// fifths is a position on the circle of fifths; halfTonesDown is the
		// downward distance in half tones, degreesDown the same in scale steps
		switch (fifths) {
		case -8:
			degreesDown = 4;
			halfTonesDown = 8;
			break;
		// Cb: seven degrees down reaches C an octave lower (48), and 13 half tones below 60 is 47,
		// which only a flat gives.
		case -7:
			degreesDown = 7;
			halfTonesDown = 13;
			break;
		case -6:
			degreesDown = 3;
			halfTonesDown = 6;
			break;
		case -5:
			degreesDown = 6;
			halfTonesDown = 11;
			break;
		case -4:
			degreesDown = 2;
			halfTonesDown = 4;
			break;
		case -3:
			degreesDown = 5;
			halfTonesDown = 9;
			break;
		case -2:
			degreesDown = 1;
			halfTonesDown = 2;
			break;
		case -1:
			degreesDown = 4;
			halfTonesDown = 7;
			break;
		// Up a fifth is done as down a fourth. C goes three degrees down to G at octave -1 (55),
		// and 60 - 55 = 5 matches with no accidental.
		case 1:
			degreesDown = 3;
			halfTonesDown = 5;
			break;
		case 2:
			degreesDown = 6;
			halfTonesDown = 10;
			break;
		case 3:
			degreesDown = 2;
			halfTonesDown = 3;
			break;
		case 4:
			degreesDown = 5;
			halfTonesDown = 8;
			break;
		case 5:
			degreesDown = 1;
			halfTonesDown = 1;
			break;
		case 6:
			degreesDown = 4;
			halfTonesDown = 6;
			break;
		case 7:
			degreesDown = 7;
			halfTonesDown = 11;
			break;
		case 8:
			degreesDown = 3;
			halfTonesDown = 4;
			break;
		case 9:
			degreesDown = 6;
			halfTonesDown = 9;
			break;
		case 10:
			degreesDown = 2;
			halfTonesDown = 2;
			break;
		case 11:
			degreesDown = 5;
			halfTonesDown = 7;
			break;
		// B#: one degree down from C is B at octave -1 (59). A distance of 0 needs the sharp,
		// which gives 60.
		case 12:
			degreesDown = 1;
			halfTonesDown = 0;
			break;
		// Any other position moves no degree and needs no distance. The loop below then finds the
		// tone's own accidental when it is 0 to 4, and only the octave changes to 0.
		default:
			degreesDown = 0;
			halfTonesDown = 0;
			break;
		}
		// Each step lowers the degree by one, and going below 1 wraps to 7 one octave down, so the
		// heights compared below differ by the real downward distance.
		for (step = 1; step <= degreesDown; step++) {
			result.toneNumber -= 1;
			if (result.toneNumber == 0) {
				result.toneNumber = 7;
				result.octave -= 1;
			}
		}
		tonefound = false;
		// Accidentals are tried as natural, sharp, flat, double sharp, double flat. Each gives a
		// different height, so at most one can match.
		for (accidental = 0; accidental <= 4; accidental++) {
			if ((getMIDIToneHeight(tone.octave, tone.toneNumber,
					tone.accidental) - getMIDIToneHeight(result.octave,
					result.toneNumber, accidental)) == halfTonesDown) {
				result.accidental = accidental;
				tonefound = true;
				break;
			}
		}
		// The octave is reset only after the comparison, which needs the lowered octave.
		result.octave = 0;
		if (!tonefound) {
			result.toneNumber = -1;
		}
		return (result);
	}

	/**
	 * Moves a chord symbol on the circle of fifths by fromtone minus totone places, using the root
	 * positions of getChordTones. It rebuilds the symbol with the new root capitalized and the
	 * rest kept but lowercased, and a slash bass goes through a recursive call. ".", ":" and "%"
	 * come back unchanged. Example: "Am7/G" with fromtone 2 and totone 0 moves 2 places and gives
	 * "Bm7/A".
	 */
	public static String transposechord(String chord, int fromtone, int totone) {
		String baseString;
		String transpBase;
		int keyOffset = 0;
		int transpose;
		String root;
		String rest;
		// Everything is lowercased first, so one lowercase table fits any input, and the quality
		// is returned in lowercase: "CMaj7" comes back ending in "maj7".
		chord = chord.toLowerCase();
		baseString = "";
		transpBase = "";
		// A positive shift moves up by fifths and a negative one down; -1 turns C (0) into F (-1).
		transpose = fromtone - totone;
		// These marks are returned before the root split; otherwise they would read as an unknown
		// root and come back empty.
		if (chord.equals(".") || chord.equals(":") || chord.equals("%")) {
			return (chord);
		}

		if (chord.length() > 2) {
			// The root split of getChordTones, but with text alone, so "bb5" is B with a flat fifth.
			if (chord.substring(1, 3).equals("b5")) {
				root = chord.substring(0, 1);
				rest = chord.substring(1);
			} else {
				if (chord.substring(1, 2).equals("#")
						|| chord.substring(1, 2).equals("b")) {
					root = chord.substring(0, 2);
					rest = chord.substring(2);
				} else {
					root = chord.substring(0, 1);
					rest = chord.substring(1);
				}
			}
		} else {
			// Handles one- and two-character names. The chord must not be empty, as
			// chord.substring(0, 1) needs a character; midString only guards the read of the
			// second one.
			if (midString(chord, 1, 2).equals("#")
					|| midString(chord, 1, 2).equals("b")) {
				root = chord.substring(0, 2);
				rest = chord.substring(2);
			} else {
				root = chord.substring(0, 1);
				rest = chord.substring(1);
			}
		}
		// Unlike getChordTones, the slash is looked for after the root is taken, so for "am7/g"
		// rest is "m7/g" and baseString is "g".
		if ((rest.indexOf("/", 0) + 1) > 0) {
			baseString = rest.substring((rest.indexOf("/", 0) + 1));
			// The bass goes through this same method, so it may carry its own quality or slash.
			// Text after a slash must not be empty, as the recursive call reads its first
			// character.
			transpBase = transposechord(baseString, fromtone, totone);
			// An empty bass result becomes "error", so the end of the method can tell a failed
			// bass from no bass, which leaves transpBase as "".
			if (transpBase.equals("")) {
				transpBase = "error";
			}
			rest = rest.substring(0, ((rest.indexOf("/", 0) + 1) - 1));
		}

		// Uses the same positions as getChordTones. An unknown root gets 100, far outside the -8
		// to 12 the switch below names, so with an ordinary shift it comes back as no root.
		if (root.equals("cb")) {
			keyOffset = -7;
		} else if (root.equals("c")) {
			keyOffset = 0;
		} else if (root.equals("c#")) {
			keyOffset = 7;
		} else if (root.equals("db")) {
			keyOffset = -5;
		} else if (root.equals("d")) {
			keyOffset = 2;
		} else if (root.equals("d#")) {
			keyOffset = 9;
		} else if (root.equals("eb")) {
			keyOffset = -3;
		} else if (root.equals("e")) {
			keyOffset = 4;
		} else if (root.equals("e#")) {
			keyOffset = 11;
		} else if (root.equals("fb")) {
			keyOffset = -8;
		} else if (root.equals("f")) {
			keyOffset = -1;
		} else if (root.equals("f#")) {
			keyOffset = 6;
		} else if (root.equals("gb")) {
			keyOffset = -6;
		} else if (root.equals("g")) {
			keyOffset = 1;
		} else if (root.equals("g#")) {
			keyOffset = 8;
		} else if (root.equals("ab")) {
			keyOffset = -4;
		} else if (root.equals("a")) {
			keyOffset = 3;
		} else if (root.equals("a#")) {
			keyOffset = 10;
		} else if (root.equals("bb")) {
			keyOffset = -2;
		} else if (root.equals("b")) {
			keyOffset = 5;
		} else if (root.equals("b#")) {
			keyOffset = 12;
		} else {
			keyOffset = 100;
		}

		// Adds the shift and names the new position with a capital letter: "eb" (-3) with
		// transpose 5 gives 2, "D".
		switch (keyOffset += transpose) {
		case -8:
			root = "Fb";
			break;
		case -7:
			root = "Cb";
			break;
		case -6:
			root = "Gb";
			break;
		case -5:
			root = "Db";
			break;
		case -4:
			root = "Ab";
			break;
		case -3:
			root = "Eb";
			break;
		case -2:
			root = "Bb";
			break;
		case -1:
			root = "F";
			break;
		case 0:
			root = "C";
			break;
		case 1:
			root = "G";
			break;
		case 2:
			root = "D";
			break;
		case 3:
			root = "A";
			break;
		case 4:
			root = "E";
			break;
		case 5:
			root = "B";
			break;
		case 6:
			root = "F#";
			break;
		case 7:
			root = "C#";
			break;
		case 8:
			root = "G#";
			break;
		case 9:
			root = "D#";
			break;
		case 10:
			root = "A#";
			break;
		case 11:
			root = "E#";
			break;
		case 12:
			root = "B#";
			break;
		// Positions past B# or below Fb have no name here, so root becomes ""; "f#" (6) moved by 7
		// gives 13 and no root.
		default:
			root = "";
			break;
		}

		// rest holds the quality without the bass. It becomes the new root plus the quality, or ""
		// when the root could not be named.
		if (!root.equals("")) {
			rest = root + rest;
		} else {
			rest = "";
		}
		// A failed bass empties the whole chord. A named bass is appended after a slash even when
		// the root failed, giving for instance "/A".
		if (transpBase.equals("error")) {
			rest = "";
		} else if (!transpBase.equals("")) {
			rest = rest + "/" + transpBase;
		}
		return (rest);
	}
	
	/**
	 * Returns midText.substring(from, to) when from lies inside the string and to does not pass
	 * its end, and "" otherwise. Asking for a character past the end therefore gives "" instead of
	 * an exception: midString("c", 1, 2) is "" and midString("c#", 1, 2) is "#".
	 */
	private static String midString(String midText, int from,
	        int to)
	 {
	   if ((from < midText.length()) && (to <= midText.length()))
	    {
	      return(midText.substring(from,to));
	    }
	   return("");
	 }
	
    /**
     * Computes a MIDI note number, with degree 1 at octave 0 as 60, middle C in MIDI numbering.
     * Degrees 2 to 7 add the major-scale steps 2, 4, 5, 7, 9, 11, and each octave adds 12.
     * Example: degree 6, flat, octave -1 gives 60 - 12 + 9 - 1 = 56. A degree outside 2 to 7 adds
     * nothing, so it sounds as degree 1.
     */
    private static int getMIDIToneHeight(int octave, int tonenumber, int accidental) {
    	int thetoneheight = 60;
    	thetoneheight += octave * 12;
    	int toneoffset = 0;
    	if (tonenumber == 2) {
    		toneoffset = 2;
    	}
    	if (tonenumber == 3) {
    		toneoffset = 4;
    	}
    	if (tonenumber == 4) {
    		toneoffset = 5;
    	}
    	if (tonenumber == 5) {
    		toneoffset = 7;
    	}
    	if (tonenumber == 6) {
    		toneoffset = 9;
    	}
    	if (tonenumber == 7) {
    		toneoffset = 11;
    	}
    	// Accidentals 1 to 4 add +1, -1, +2 and -2; any other code, 0 included, leaves the height
    	// unchanged.
    	if (accidental == 1) {
    		toneoffset++;
    	} else if (accidental == 2) {
    		toneoffset--;
    	} else if (accidental == 3) {
    		toneoffset+=2;
    	} else if (accidental == 4) {
    		toneoffset-=2;
    	}
    	thetoneheight += toneoffset;
    	return thetoneheight;
    }
	
	
	/**
	 * A tone spelled as a letter and an accidental, with an octave. Two tones count as equal when
	 * they sound the same pitch, not when they are spelled the same.
	 */
	public static final class ToneInfo {
    	/**
    	 * Degree 1 to 7, read as the letters C to B by getMIDIToneHeight; it is 0 in a new object
    	 * and -1 after a failed transpose.
    	 */
    	public int toneNumber;
    	/**
    	 * 0 natural, 1 sharp, 2 flat, 3 double sharp, 4 double flat; getMIDIToneHeight treats any
    	 * other value as natural.
    	 */
    	public int accidental;
    	/**
    	 * Counts octaves from the one whose degree 1 is 60, each step adding 12 to the height.
    	 * Tones returned by getChordTones are at 0.
    	 */
    	public int octave;
    	/**
    	 * specialty, duration and reserved are not read in this class; clone copies them with the
    	 * rest.
    	 */
    	public int specialty;
    	public int duration;
    	public boolean reserved;
		
    	/**
    	 * Calls addHalfTone number times, so 0 or a negative count leaves the tone as it is.
    	 * Example: E natural plus 2 goes to E#, then F#.
    	 */
    	public void addHalfTones(int number) {
    		for (int g = 0;g<number;g++) addHalfTone();
    	}
    	
    	/**
    	 * A flat becomes natural on the same degree, and a natural becomes sharp, so E gives E#,
    	 * not F. A sharp moves to the next degree as a natural. The exceptions are degrees 3 and
    	 * 7, where the next degree is only a half tone up, so E# becomes F# and B# becomes C#. A
    	 * double flat becomes a flat. A double sharp is taken as the sharp a half tone lower and
    	 * moved up twice, so C## gives D#. The octave is never changed, even when the degree wraps
    	 * from 7 to 1.
    	 */
    	private void addHalfTone() {
    		if (this.accidental == 2) {
    			this.accidental = 0;
    		} else if (this.accidental == 4) {
    			this.accidental = 2;
    		} else if (this.accidental == 3) {
    			this.accidental = 1;
    			// Both calls land in the sharp or natural branches, which do not call back, so the
    			// nesting is one level deep. For E## the steps are E#, then F#, then G.
    			addHalfTone();
    			addHalfTone();
    		} else if (this.accidental == 1) {
    			this.accidental = 0;
    			if ((this.toneNumber == 7) || (this.toneNumber == 3)) this.accidental = 1;
    			this.toneNumber++;
    			if (this.toneNumber == 8) this.toneNumber = 1;
    		} else {
    			this.accidental = 1;
    		}
    	}
    	
    	/**
    	 * Uses the same formula as the static getMIDIToneHeight, so the octave counts: C at octave
    	 * 1 is 72.
    	 */
    	public  int getMidiToneHeight() {
    		return(getMIDIToneHeight(this.octave,this.toneNumber,this.accidental));
    	}
    	/**
    	 * Compares pitch only, so E# and F at the same octave are equal (both 65), while C at
    	 * octaves 0 and 1 are not.
    	 */
    	public boolean equals(ToneInfo info) {
    		return info.getMidiToneHeight()==this.getMidiToneHeight();
    	}
    	@Override
    	public boolean equals(Object info) {
    		return ((ToneInfo)info).getMidiToneHeight()==this.getMidiToneHeight();
    	}
    	@Override
    	public ToneInfo clone()
    	 {
    	   ToneInfo copy = new ToneInfo();
    	   copy.toneNumber = this.toneNumber;
    	   copy.accidental = this.accidental;
    	   copy.octave = this.octave;
    	   copy.specialty = this.specialty;
    	   copy.reserved = this.reserved;
    	   copy.duration = this.duration;
    	   return copy;
    	 }
    }

}
