/*
 * Builds lists of Style objects from every .b2pstyle file in the local and then the remote styles
 * directory, and derives genre counts, per-genre sorted lists and id or name lookups from those
 * lists. Each query method calls getStyles again, so every call rereads the files on disk.
 * Settings.init runs first so that the directory fields are set. convertOldStyles turns files from
 * the old styles directory into .b2pstyle files in the local directory.
 */
package com.garbelio.band2play;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class StyleManager {
	public static ArrayList<Style> getStyles(Context context, boolean fullLoad) {
		Settings.init(context);
		
		ArrayList<Style> styles = new ArrayList<Style>();

		File localStyles[] = Settings.localStylesDir.listFiles();
		
		for (File s : localStyles) {
			if (s.getName().endsWith(".b2pstyle")) {
				// A file that fails to load is skipped, so the list holds only styles that parsed,
				// with local styles ahead of remote ones.
				try {
					styles.add(new Style(s, fullLoad));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		File remoteStyles[] = Settings.remoteStylesDir.listFiles();

		for (File s : remoteStyles) {
			if (s.getName().endsWith(".b2pstyle")) {
				try {
					styles.add(new Style(s, fullLoad));
				} catch (IOException e) {
					Log.d("DDD", "FAILD LOAD STYLE: "+s.getName());
					e.printStackTrace();
				}
			}
		}

		return styles;
	}

	public static HashMap<String, Integer> getAvailableGenres(Context context) {
		Settings.init(context);

		ArrayList<Style> styles = getStyles(context, true);

		HashMap<String, Integer> result = new HashMap<String, Integer>();
		
		// "Other" is always present. Styles with an empty genre are counted there, as
		// getStylesByGenre lists them under it.
		result.put(context.getString(R.string.Other), 0);

		// A style whose genre equals the localized Other text is counted under the same key as the
		// empty-genre styles.
		for (Style s : styles) {
			if (s.genre.length() > 0) {
				if (result.containsKey(s.genre)) {
					result.put(s.genre, result.get(s.genre) + 1);
				} else {
					result.put(s.genre, 1);
				}
			} else {
				result.put(context.getString(R.string.Other), result.get(context.getString(R.string.Other)) + 1);
			}
		}

		return result;
	}

	public static ArrayList<Style> getStylesByGenre(Context context, String genre) {
		Settings.init(context);

		ArrayList<Style> styles = getStyles(context, true);

		ArrayList<Style> result = new ArrayList<Style>();

		// A style matches on exact genre text, or on an empty genre when the localized Other is
		// asked for.
		for (Style s : styles) {
			if (s.genre.equals(genre)) {
				result.add(s);
			} else {
				if (genre.equals(context.getString(R.string.Other))) {
					if (s.genre.length() == 0) {
						result.add(s);
					}
				}
			}
				
		}

		sortByStyleName(result);

		return result;
	}

	public static Style getStyleByID(String id, String alternateName, Context context)
			throws IOException {
		Settings.init(context);

		ArrayList<Style> styles = getStyles(context, true);

		File styleFile = null;

		// An id match returns at once, reloaded from its file with the one-argument constructor.
		// Otherwise the last style whose name matches alternateName, ignoring case, is used, and
		// null means neither matched.
		for (Style s : styles) {
			if (s.id.equals(id)) {
				return new Style(s.pathToLocalFile);
			} else {
				if (alternateName != null) {
					if (s.name.equalsIgnoreCase(alternateName)) {
						styleFile = s.pathToLocalFile;
					}
				}
			}
		}

		if (styleFile != null) {
			return new Style(styleFile);
		}

		return null;
	}
	
	public static void convertOldStyles(Context context) {
		Settings.init(context);
		
		if(!Settings.oldStylesDir.exists()) {
			Settings.oldStylesDir.mkdirs();
		}
		
		File[] oldStylesFiles = Settings.oldStylesDir.listFiles();
		
		for(File s : oldStylesFiles) {
			
			try {
				Style newStyle = Style.parseFromOldStyleFileFormat(s);
				// The old source file is not removed here, so each call converts it again. A
				// failure shows a Toast, which needs a thread with a Looper.
				newStyle.pathToLocalFile = new File(Settings.localStylesDir, newStyle.id + ".b2pstyle");
				newStyle.save();
				
			} catch (IOException e) {
				Toast.makeText(context, "Error converting old style: " + s.getName(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
			
			
		}
	}
	
	private static void sortByStyleName(ArrayList<Style> s) {
		Collections.sort(s, new Comparator<Style>() {
			@Override
			public int compare(Style style0, Style style1) {
				// Case-sensitive String order, so "Zeta" sorts before "alpha".
				return style0.name.compareTo(style1.name);
			}
		});
	}
}
