package com.garbelio.band2play;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.garbelio.band2play.midisound.SF2Soundbank;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Background thread that copies the bundled sound fonts into the data dir, then loads the selected
 * one. It reports through the handler: 0 when loading fails, 1 when done, 2 when max heap is under
 * 30 MB.
 */
public class SoundBankLoader extends Thread {
	Context context;
	SF2Soundbank soundbank;
	boolean loadCompleted;
	Handler handler;

	public SF2Soundbank getSoundbank() {
		return soundbank;
	}

	public SoundBankLoader(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		soundbank = null;
	}

	private void copySoundFont() throws IOException {
		/*
		 * Copy Sound Font to Data Dir
		 */

		Settings.init(context);

		// Default
		if (!Settings.soundFontFileDefault.exists()) {
			// The copy only runs when the target file is missing, so later starts reuse the copy
			// already on disk. It is written to a .part file that is renamed only once complete, so
			// a copy cut short by a full disk or a kill is made again on the next start.
			File part = new File(Settings.soundFontFileDefault.getPath() + ".part");
			InputStream in = context.getAssets()
					.open("soundfont/soundfont.sf2");
			FileOutputStream out;

			out = new FileOutputStream(
					part);

			// Copies in 1 MB chunks. The log shows whole megabytes copied so far, e.g. read =
			// 3145728 logs "3mb".
			byte[] buf = new byte[1024 * 1024];
			int len;
			int read = 0;

			try {
				do {
					Log.d("DDD",
							"COPYING SOUND FONT DEFAULT: "
									+ String.valueOf(read / (1024 * 1024))
									+ "mb / 45mb");

					len = in.read(buf);

					if (len > 0) {
						out.write(buf, 0, len);
					}

					read += len;
				} while (len > 0);
			} finally {
				in.close();
				out.close();
			}
			part.renameTo(Settings.soundFontFileDefault);
		}

		// Light
		if (!Settings.soundFontFileLight.exists()) {
			File part = new File(Settings.soundFontFileLight.getPath() + ".part");
			InputStream in = context.getAssets().open(
					"soundfont/soundfont_light.sf2");
			FileOutputStream out;

			out = new FileOutputStream(
					part);

			byte[] buf = new byte[1024 * 1024];
			int len;
			int read = 0;

			try {
				do {
					Log.d("DDD",
							"COPYING SOUND FONT LIGHT: "
									+ String.valueOf(read / (1024 * 1024))
									+ "mb / 12mb");

					len = in.read(buf);

					if (len > 0) {
						out.write(buf, 0, len);
					}

					read += len;

				} while (len > 0);
			} finally {
				in.close();
				out.close();
			}
			part.renameTo(Settings.soundFontFileLight);
		}
	}

	@Override
	public void run() {
		Log.d("DDD", "Sound bank load started");

		Settings.init(context);

		/*
		 * Copy Sound Font to Data Dir
		 */

		try {
			// A copy failure is only logged. Loading still runs and reports through the
			// IOException path below.
			copySoundFont();
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		/*
		 * Load Sound Font
		 */

		try {

			// 10 means no sound font has been chosen yet
			if (Settings.getIntSetting(context, "SoundFont", 10) == 10) {
				// On first run the font is chosen by max heap: under 80 MB (83886080 bytes) picks
				// light (1), otherwise default (0).
				long availableMem = Runtime.getRuntime().maxMemory();
				if (availableMem < 1024 * 1024 * 80) {
					Settings.putSetting(context, "SoundFont", 1);
				} else {
					Settings.putSetting(context, "SoundFont", 0);
				}

				if (availableMem < 1024 * 1024 * 30 && handler != null) {
					handler.sendEmptyMessage(2);
				}
			}

			int selectSoundFont = Settings.getIntSetting(context, "SoundFont", 0);
			// Any stored value other than 0 loads the light font.
			if (selectSoundFont == 0) {
				soundbank = new SF2Soundbank(Settings.soundFontFileDefault);
			} else {
				soundbank = new SF2Soundbank(Settings.soundFontFileLight);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			if (handler != null) {
				handler.sendEmptyMessage(0);
			}
			return;
		}

		// Only reached after soundbank is assigned. On failure this stays false and soundbank
		// stays null.
		loadCompleted = true;

		if (handler != null) {
			handler.sendEmptyMessage(1);
		}

		Log.d("DDD", "Sound bank load completed");
	}
}
