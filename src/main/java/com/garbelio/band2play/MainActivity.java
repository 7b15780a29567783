/*
 * Runs the main screen, which restores, opens, creates and saves a Project and shows it through a
 * ProjectView in layScrollContent. Playback and WAV export both pair an AudioRender with an
 * output: an AudioPlayer for playback, an AudioExporter for export. A SoundBankLoader thread loads
 * the sound bank on creation and again on restart, and neither playback nor export starts until it
 * reports completion and holds a bank. Background work reports back through Handlers whose integer
 * message codes update dialogs, reset the menu and clear the keep-screen-on flag. Storage requests
 * remember the pending UserAction so the grant callback can resume it, and ads load once both
 * network permissions are present.
 */
package com.garbelio.band2play;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.garbelio.band2play.midisound.AudioSynthesizer;
import com.garbelio.band2play.midisound.InvalidMidiDataException;
import com.garbelio.band2play.midisound.MidiUnavailableException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity
{

    /**
     * The open project, or null until one is restored in onCreate, opened from a file or created;
     * playback, export and the project dialogs read it, and onSaveInstanceState stores its file
     * path.
     */
    Project project;
    /**
     * View built for the current project and added to layScrollContent; it is replaced whenever
     * project is replaced.
     */
    ProjectView projectView;
    AudioSynthesizer synthesizer;
    RelativeLayout layScrollContent;
    /**
     * Replaced by each loadSoundBank call; playback and export check its loadCompleted flag and
     * its bank before building a render.
     */
    SoundBankLoader soundBankLoader;
    /**
     * Used only for the bank-loading messages of audioRenderHandler; a new dialog is built on each
     * code 100 message.
     */
    ProgressDialog progressDialog;
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult to tell
     * the three permission answers apart.
     */
    public final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ID = 623;
    public final int REQUEST_PERMISSION_INTERNET_ID = 624;
    public final int REQUEST_PERMISSION_READ_PHONE_STATE = 625;

    /**
     * Action waiting for the storage permission; checkWritePermissions sets it on every call, and
     * the grant branch of onRequestPermissionsResult replays it.
     */
    UserAction currentUserAction;
    /**
     * Assigned in onCreateOptionsMenu; the playback methods and the player handler change item
     * visibility through it, so they need the menu to have been created.
     */
    Menu menuMain;
    AudioPlayer audioPlayer;
    /**
     * Render of the current playback or export; startAudioExport reuses this field, so
     * stopPlayback also cancels a running export render.
     */
    AudioRender audioRender;
    AudioExporter audioExporter;
    BarHighlighter barHighlighter;
    InterstitialAd mInterstitialAd;
    AdView adView;
    /**
     * Set when the interstitial opens and reset by showAd, so each loaded interstitial is shown at
     * most once.
     */
    boolean interstitalShown;
    IncomingCallReceiver incomingCallReceiver;

    /**
     * Diese Handler-Objekt wird vom AudioPlayer aufgerufen, wenn das Musikstück vollständig abgespielt wurde
     */
    final Handler audioPlayerHandler = new Handler(new Handler.Callback()
                                                   {
                                                       // Called when the piece has played to the end: the
                                                       // menu returns to its idle state, with play visible
                                                       // and stop disabled, and the display may turn off.
                                                       @Override
                                                       public boolean handleMessage(Message message)
                                                       {
                                                           menuMain.findItem(R.id.menu_play).setVisible(true);
                                                           menuMain.findItem(R.id.menu_pause).setVisible(false);
                                                           menuMain.findItem(R.id.menu_stop).setEnabled(false);
                                                           getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                                           // The ad appears only when it has finished loading
                                                           // and has not yet opened, so a second piece played
                                                           // to its end shows nothing more.
                                                           if (!interstitalShown && mInterstitialAd.isLoaded())
                                                           {
                                                               mInterstitialAd.show();
                                                           }
                                                           return true;
                                                       }
                                                   }
    );

    /**
     * Dieser Handler wird zum Ereignung des Ladens des Soundbanks in der AudioRender-Instanz eingesetzt
     */
    final Handler audioRenderHandler = new Handler(new Handler.Callback()
                                                   {
                                                       @Override
                                                       public boolean handleMessage(Message message)
                                                       {
                                                           // Code 100 marks the start of bank loading inside
                                                           // AudioRender and 101 its end; any other code is
                                                           // ignored. The dialog cannot be cancelled, so it
                                                           // stays until the 101 message dismisses it.
                                                           if (message.what == 100)
                                                           {
                                                               progressDialog = new ProgressDialog(MainActivity.this);
                                                               progressDialog.setMessage(getString(R.string.loadingBankDes));
                                                               progressDialog.setTitle(R.string.loadingBank);
                                                               progressDialog.setCanceledOnTouchOutside(false);
                                                               progressDialog.setCancelable(false);
                                                               progressDialog.show();
                                                           } else if (message.what == 101)
                                                           {
                                                               if (progressDialog.isShowing())
                                                               {
                                                                   progressDialog.dismiss();
                                                               }
                                                           }
                                                           return true;
                                                       }
                                                   }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Settings.init(MainActivity.this);

        // The conversion runs on every creation; a positive count of converted projects shows an
        // information dialog.
        if (Settings.convertOldBand2PlayProjects(MainActivity.this) > 0)
        {
            new MessageDialog(MainActivity.this, R.string.oldProjects, R.string.oldProjectsMessage, MessageDialog.MessageDialogType.INFORMATION, MessageDialog.MessageDialogButtons.OK).show();
        }

        synthesizer = null;
        currentUserAction = null;
        layScrollContent = (RelativeLayout) findViewById(R.id.layScrollContent);
        // Initialises the Mobile Ads SDK with the app ID before showAd issues the banner and
        // interstitial requests.
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        adView = (AdView) findViewById(R.id.adViewMain);
        // Ads load now only if both network permissions are already held; otherwise the permission
        // result calls showAd, and a refusal closes the activity.
        if (checkInternetPermission())
        {
            showAd();
        }
        // With phone-state permission already granted the call receiver registers at once;
        // otherwise an explanation dialog leads to the request, and registration happens in
        // onRequestPermissionsResult.
        if (checkPhoneStatePermissions())
        {
            registerReadPhoneStateReceiver();
        }

        loadSoundBank();

        // Restores the project whose absolute path onSaveInstanceState stored; a missing file
        // leaves the screen empty, and a load error is only logged.
        if (savedInstanceState != null && savedInstanceState.containsKey("projectFile"))
        {
            String projectFile = savedInstanceState.getString("projectFile");
            File file = new File(projectFile);
            if (file.exists())
            {
                try
                {
                    project = new Project(file, this);
                    projectView = new ProjectView(project, this);
                    layScrollContent.addView(projectView.getView());
                    setTitle(project.name);
                    // onCreateOptionsMenu also enables the project menu when project is set, so
                    // this branch matters only when the menu already exists.
                    if (menuMain != null)
                    {
                        menuMain.findItem(R.id.menu_project).setEnabled(true);
                    }
                } catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Listens for the phone-state broadcast; onStop unregisters the receiver, onRestart registers it again.
     */
    private void registerReadPhoneStateReceiver()
    {
        // Each call builds a new receiver bound to this activity and stores it in the field that
        // onStop reads when unregistering.
        incomingCallReceiver = new IncomingCallReceiver(MainActivity.this);

        IntentFilter intentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(incomingCallReceiver, intentFilter);
    }

    /**
     * Requests a banner for adView and a separate interstitial. The listener marks the
     * interstitial as shown when it opens, and the flag is reset after the request so the ad now
     * loading can appear once.
     */
    private void showAd()
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        AdRequest adRequest2 = new AdRequest.Builder().build();
        mInterstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdOpened()
            {
                super.onAdOpened();
                interstitalShown = true;
            }
        });
        mInterstitialAd.loadAd(adRequest2);
        interstitalShown = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Reloads the bank and registers the call receiver that onStop released.
        loadSoundBank();
        // The permission is checked directly instead of through checkPhoneStatePermissions, so a
        // restart never shows the explanation dialog or a new request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            registerReadPhoneStateReceiver();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The banner follows the activity lifecycle: paused here, resumed in onResume and
        // destroyed in onDestroy.
        if (adView != null)
        {
            adView.pause();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (adView != null)
        {
            adView.destroy();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (adView != null)
        {
            adView.resume();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        try
        {
            // unregisterReceiver throws when the receiver is not registered, for example when the
            // permission was revoked before onRestart, so the exception is caught and logged.
            if (this.incomingCallReceiver != null)
            {
                unregisterReceiver(this.incomingCallReceiver);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Drops the loaded bank and the synthesizer; onRestart starts a new loader, and
        // startPlayback starts one too if it finds no bank.
        soundBankLoader.soundbank = null;
        synthesizer = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the path is kept, so onCreate reloads the project from its file; edits not yet
        // saved to that file are not part of the bundle.
        if (project != null)
        {
            outState.putString("projectFile", project.projectFile.getAbsolutePath());
        } else
        {
            outState.remove("projectFile");
        }
    }

    /**
     * Each call replaces soundBankLoader with a newly started loader, so later checks of
     * loadCompleted and getSoundbank see the latest load. Its handler reacts only to code 2, which
     * shows a low-memory notice; other codes are ignored.
     */
    private void loadSoundBank()
    {
        soundBankLoader = new SoundBankLoader(this, new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                if (msg.what == 2)
                {
                    new MessageDialog(MainActivity.this, R.string.app_name, R.string.lowMemory, MessageDialog.MessageDialogType.INFORMATION, MessageDialog.MessageDialogButtons.OK).show();
                }
                return true;
            }
        }));
        soundBankLoader.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Precount defaults to checked when no setting is stored; the toggle in
        // onOptionsItemSelected writes the value back.
        menu.findItem(R.id.menu_project_project_precount).setChecked(Settings.getBooleanSetting(MainActivity.this, "precount", true));
        this.menuMain = menu;
        // A project restored in onCreate can exist before the menu, so the project menu is enabled
        // here for it.
        if (project != null)
        {
            menu.findItem(R.id.menu_project).setEnabled(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.menu_file_new_project:
                // The open project is saved before a new one is started; a save error is shown
                // and the flow continues.
                if (project != null)
                {
                    try
                    {
                        project.save();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                        new MessageDialog(MainActivity.this, R.string.save, R.string.projectNotSaved, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
                    }
                }
                // The storage check comes after the save; if permission is missing the request is
                // sent and the grant replays NEW_PROJECT through onRequestPermissionsResult.
                if (checkWritePermissions(UserAction.NEW_PROJECT))
                {
                    showNewProjectDialog();
                }
                return true;

            case R.id.menu_file_save_project:
                // Without a project nothing happens; a failed save shows an error dialog and the
                // project stays open.
                if (project != null)
                {
                    try
                    {
                        project.save();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                        new MessageDialog(MainActivity.this, R.string.save, R.string.projectNotSaved, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
                    }
                }
                return true;

            case R.id.menu_project_project_change_style:
                showChangeStyleDialog();
                return true;

            case R.id.menu_file_open_project:
                if (checkWritePermissions(UserAction.OPEN_PROJECT))
                {
                    showOpenProjectDialog();
                }
                return true;

            case R.id.menu_play:
                // Errors from MIDI setup or file access are only logged. The menu stays unchanged
                // on these errors because startPlayback switches it only after the render has
                // started.
                try
                {
                    startPlayback();
                } catch (MidiUnavailableException e)
                {
                    e.printStackTrace();
                } catch (InvalidMidiDataException e)
                {
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
                return true;

            case R.id.menu_pause:
                pausePlayback();
                return true;

            case R.id.menu_stop:
                // This is the only call in this class that passes true, so a menu stop may show
                // the interstitial; stops caused by dialogs pass false.
                stopPlayback(true);
                return true;

            case R.id.menu_project_project_transpose:
                showTransposeDialog();
                return true;

            case R.id.menu_project_project_export_audio:
                if (checkWritePermissions(UserAction.EXPORT_AUDIO))
                {
                    startAudioExport();
                }
                return true;

            case R.id.menu_project_project_repeats:
                showRepeatsDialog();
                return true;

            case R.id.menu_open_style_editor:
                openStyleEditor();
                return true;

            case R.id.menu_band2play_settings:
                showSettingsDialog();
                return true;

            case R.id.menu_project_project_settings:
                showProjectSettingsDialog();
                return true;

            case R.id.menu_project_project_mixer:
                showMixerDialog();
                return true;

            case R.id.menu_project_project_ritardando:
                showRitardandoDialog();
                return true;

            case R.id.menu_project_project_precount:
                // Checkable menu items do not toggle themselves, so the state is flipped here and
                // then stored under the precount key.
                item.setChecked(!item.isChecked());
                Settings.putSetting(MainActivity.this, "precount", item.isChecked());
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showRitardandoDialog()
    {
        new RitardandoDialog(MainActivity.this, project).show();
    }

    private void showSettingsDialog()
    {
        new Band2PlaySettingsDialog(MainActivity.this).show();
    }

    private void showMixerDialog()
    {
        new MixerDialog(MainActivity.this, project).show();
    }

    private void showRepeatsDialog()
    {
        RepeatSettingsDialog repeatSettingsDialog = new RepeatSettingsDialog(MainActivity.this, project);
        repeatSettingsDialog.setOnRepeatSelected(new RepeatSettingsDialog.OnRepeatSelected()
        {
            @Override
            public void repeatSelected(ArrayList<Project.RepeatSetting> repeatSettings)
            {

            }

            @Override
            public void canceled()
            {

            }
        });
        repeatSettingsDialog.show();
    }

    private void openStyleEditor()
    {
        MessageDialog messageDialog = new MessageDialog(MainActivity.this, R.string.openStyleEditor, R.string.openStyleEditorInfo, MessageDialog.MessageDialogType.QUESTION, MessageDialog.MessageDialogButtons.YES_CANCEL);
        messageDialog.setOnMessageDialogAction(new MessageDialog.OnMessageDialogAction()
        {
            @Override
            public void canceled()
            {

            }

            @Override
            public void buttonClicked(MessageDialog.MessageDialogButton button)
            {
                // Only YES acts: the project is saved, with errors only logged, playback stops
                // without an ad, the style editor starts and this activity finishes.
                if (button == MessageDialog.MessageDialogButton.YES)
                {
                    if (project != null)
                    {
                        try
                        {
                            project.save();
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    stopPlayback(false);
                    Intent newIntent = new Intent(MainActivity.this, ActivityStyleEditor.class);
                    startActivity(newIntent);
                    finish();
                }
            }

            @Override
            public void dismissed()
            {

            }
        });
        messageDialog.show();
    }

    private void pausePlayback()
    {
        // Pausing needs both a player and a render, but the menu is switched in every case. Stop
        // stays enabled so a paused piece can still be ended, and startPlayback resumes when
        // audioPlayer.pause reads true.
        if (audioPlayer != null && audioRender != null)
        {
            audioPlayer.pause();
        }

        menuMain.findItem(R.id.menu_play).setVisible(true);
        menuMain.findItem(R.id.menu_pause).setVisible(false);
        menuMain.findItem(R.id.menu_stop).setEnabled(true);
    }

    /**
     * Cancels each worker that exists and lets the screen turn off again; the menu items are not
     * changed here. The flag decides whether an unshown, loaded interstitial follows.
     */
    public void stopPlayback(boolean showInterstitial)
    {
        if (audioPlayer != null)
        {
            audioPlayer.cancel();
        }
        if (audioRender != null)
        {
            audioRender.cancel();
        }
        if (barHighlighter != null)
        {
            barHighlighter.cancel();
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (showInterstitial && !interstitalShown && mInterstitialAd.isLoaded())
        {
            mInterstitialAd.show();
        }
    }

    private void startPlayback() throws MidiUnavailableException, InvalidMidiDataException, IOException
    {
        // Checks run in a fixed order and the first failure shows its message and returns: style,
        // then a chord in the first slot of the first bar, a substyle in the first bar, repeat
        // ranges and tempo.
        if (project == null)
        {
            return;
        }

        if (project.style == null)
        {
            new MessageDialog(MainActivity.this, R.string.play, R.string.noStyleSelected2, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
            return;
        }

        if (project.bars.get(0).chords.get(0).isEmpty())
        {
            new MessageDialog(MainActivity.this, R.string.play, R.string.noChordinFirstBar, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
            return;
        }

        if (project.bars.get(0).substyleName == null || project.bars.get(0).substyleName.length() == 0)
        {
            new MessageDialog(MainActivity.this, R.string.play, R.string.noSubstyleInFirstBar, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
            return;
        }

        for (Project.RepeatSetting repeatSetting : project.repeatSettings)
        {
            // Relational operators bind tighter than ==, so each test reads "not (value <= size)".
            // With 8 bars, a setting from 3 to 9 fails because 9 > 8, while 3 to 8 passes.
            if (repeatSetting.from <= project.bars.size() == false || repeatSetting.to <= project.bars.size() == false)
            {
                new MessageDialog(MainActivity.this, R.string.play, R.string.repeatSettingsOutOfRange, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
                return;
            }
        }

        // Tempo must lie in 1 to 1000 inclusive; 0 and 1001 are both rejected.
        if (project.tempo <= 0 || project.tempo > 1000)
        {
            new MessageDialog(MainActivity.this, R.string.play, R.string.invalidTempo, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
            return;
        }

        // A paused player is resumed in place, before the bank checks, so resuming keeps the
        // existing render and needs no loaded bank.
        if (audioPlayer != null && audioPlayer.pause)
        {
            audioPlayer.continuePlayback();
            menuMain.findItem(R.id.menu_play).setVisible(false);
            menuMain.findItem(R.id.menu_pause).setVisible(true);
            menuMain.findItem(R.id.menu_stop).setEnabled(true);
            return;
        }
        // Until the loader reports completion, playback is refused with a notice and nothing is
        // built.
        if (soundBankLoader.loadCompleted == false)
        {
            Toast.makeText(MainActivity.this, R.string.soundBankNotLoaded, Toast.LENGTH_LONG).show();
            return;
        }

        // A completed loader without a bank, as after onStop cleared it, triggers a fresh load and
        // refuses this attempt; a later attempt plays once that load completes.
        if (soundBankLoader.getSoundbank() == null)
        {
            loadSoundBank();
            Toast.makeText(MainActivity.this, R.string.soundBankNotLoaded, Toast.LENGTH_LONG).show();
            return;
        }

        Settings.init(MainActivity.this);

        // A new player and render are built for each fresh start. The render takes the player as
        // its output; startAudioExport passes an AudioExporter in the same argument.
        audioPlayer = new AudioPlayer(audioPlayerHandler);
        audioRender = new AudioRender(this, null, soundBankLoader, audioRenderHandler, audioPlayer, project, MainActivity.this);
        audioRender.start();


        menuMain.findItem(R.id.menu_play).setVisible(false);
        menuMain.findItem(R.id.menu_pause).setVisible(true);
        menuMain.findItem(R.id.menu_stop).setEnabled(true);

        // Keeps the display on while playing; stopPlayback and the end of the piece clear the flag.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Runs the same checks as startPlayback but has no resume path, and it stops playback before
     * the bank checks.
     */
    private void startAudioExport()
    {
        if (project == null)
        {
            return;
        }

        if (project.style == null)
        {
            new MessageDialog(MainActivity.this, R.string.play, R.string.noStyleSelected2, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
            return;
        }

        if (project.bars.get(0).chords.get(0).isEmpty())
        {
            new MessageDialog(MainActivity.this, R.string.play, R.string.noChordinFirstBar, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
            return;
        }

        if (project.bars.get(0).substyleName == null || project.bars.get(0).substyleName.length() == 0)
        {
            new MessageDialog(MainActivity.this, R.string.play, R.string.noSubstyleInFirstBar, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
            return;
        }

        for (Project.RepeatSetting repeatSetting : project.repeatSettings)
        {
            if (repeatSetting.from <= project.bars.size() == false || repeatSetting.to <= project.bars.size() == false)
            {
                new MessageDialog(MainActivity.this, R.string.play, R.string.repeatSettingsOutOfRange, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
                return;
            }
        }

        if (project.tempo <= 0 || project.tempo > 1000)
        {
            new MessageDialog(MainActivity.this, R.string.play, R.string.invalidTempo, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
            return;
        }

        // Stopping first cancels any playing render, because the export below overwrites
        // audioRender and audioPlayer would otherwise keep running.
        stopPlayback(false);

        if (soundBankLoader.loadCompleted == false)
        {
            Toast.makeText(MainActivity.this, R.string.soundBankNotLoaded, Toast.LENGTH_LONG).show();
            return;
        }

        if (soundBankLoader.getSoundbank() == null)
        {
            loadSoundBank();
            Toast.makeText(MainActivity.this, R.string.soundBankNotLoaded, Toast.LENGTH_LONG).show();
            return;
        }

        Settings.init(MainActivity.this);

        // This local dialog shadows the progressDialog field, which stays reserved for the
        // bank-loading messages of audioRenderHandler.
        final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.audioExport);
        progressDialog.setMessage(getString(R.string.exportingAudio));
        progressDialog.setCancelable(true);
        Handler handler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(final Message message)
            {
                // Codes 0 to 100 set the bar directly, so 42 shows 42 of the default maximum of
                // 100. Code 101 means the export finished, and any other code is treated as an
                // error. Both endings dismiss the dialog and let the screen turn off.
                if (message.what <= 100)
                {
                    progressDialog.setProgress(message.what);
                } else if (message.what == 101)
                {
                    progressDialog.dismiss();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    new MessageDialog(MainActivity.this, R.string.audioExport, R.string.audioExportCompleted, MessageDialog.MessageDialogType.INFORMATION, MessageDialog.MessageDialogButtons.OK).show();
                } else
                {
                    progressDialog.dismiss();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    new MessageDialog(MainActivity.this, R.string.audioExport, R.string.errorWhileExport, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
                }
                return true;
            }
        });

        // The dialog is cancelable, so backing out of it stops both the exporter and the render
        // that feeds it.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                audioExporter.cancel();
                audioRender.cancel();
            }
        });

        progressDialog.show();

        // The output file is named after the project, so a project called Blues is written as
        // Blues.wav in Settings.audioExportDir.
        audioExporter = new AudioExporter(handler, new File(Settings.audioExportDir, project.name + ".wav"));
        audioRender = new AudioRender(this, null, soundBankLoader, audioRenderHandler, audioExporter, project, MainActivity.this);
        audioRender.start();

        // Keeps the display on during the export; the handler clears the flag when it ends.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void showProjectSettingsDialog()
    {
        ProjectSettingsDialog projectSettingsDialog = new ProjectSettingsDialog(MainActivity.this, project);
        projectSettingsDialog.show();
    }

    private void showOpenProjectDialog()
    {
        // The current project is saved before the chooser appears; a failed save is reported, but
        // the chooser still opens.
        if (project != null)
        {
            try
            {
                project.save();
            } catch (IOException e)
            {
                e.printStackTrace();
                new MessageDialog(MainActivity.this, R.string.save, R.string.projectNotSaved, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
            }
        }
        OpenProjectDialog openProjectDialog = new OpenProjectDialog(this);
        openProjectDialog.setOnFileSelected(new OpenProjectDialog.OnFileSelected()
        {
            @Override
            public void fileSelected(File file)
            {
                // Old views and references are released and a collection is requested before the
                // new project loads. If loading throws, project stays null, the screen stays empty
                // and the error is only logged.
                layScrollContent.removeAllViews();
                project = null;
                projectView = null;
                System.gc();
                try
                {
                    stopPlayback(false);
                    project = new Project(file, MainActivity.this);
                    projectView = new ProjectView(project, MainActivity.this);
                    layScrollContent.addView(projectView.getView());
                    setTitle(project.name);
                    menuMain.findItem(R.id.menu_project).setEnabled(true);
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        });
        openProjectDialog.show();
    }

    private void showTransposeDialog()
    {
        TransposeDialog transposeDialog = new TransposeDialog(MainActivity.this, project, projectView);
        transposeDialog.show();
    }

    private void showChangeStyleDialog()
    {
        StyleSelectDialog styleSelectDialog = new StyleSelectDialog(MainActivity.this);
        styleSelectDialog.setOnStyleSelectedListener(new StyleSelectDialog.OnStyleSelectedListener()
        {
            @Override
            public void styleSelected(Style style)
            {
                // Playback stops only when no style was set or the chosen style has a different
                // id; picking the same style keeps playing.
                if (project.style == null || style.id.equals(project.style.id) == false)
                {
                    stopPlayback(false);
                }
                try
                {
                    // The integer list returned by changeStyle drives reDrawBars; if changeStyle
                    // throws, the view is not redrawn and the error is only logged.
                    ArrayList<Integer> blocks = project.changeStyle(style);
                    projectView.reDrawBars(blocks);
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void cancelled()
            {

            }
        });
        styleSelectDialog.show();
    }

    private void showNewProjectDialog()
    {
        NewProjectDialog newProjectDialog = new NewProjectDialog(MainActivity.this);
        newProjectDialog.setOnNewProjectDialogListener(new NewProjectDialog.OnNewProjectDialogListener()
        {
            @Override
            public void projectCreated(Project p)
            {
                // The new project replaces the current one without saving it here; the New Project
                // menu entry saved it before the storage check.
                stopPlayback(false);
                layScrollContent.removeAllViews();
                project = p;
                projectView = new ProjectView(project, MainActivity.this);
                layScrollContent.addView(projectView.getView());
                setTitle(project.name);
                menuMain.findItem(R.id.menu_project).setEnabled(true);
            }

            @Override
            public void canceled()
            {

            }
        });
        newProjectDialog.show();
    }

    /**
     * Records the action before checking, so a later grant can replay it; returns true only when
     * storage permission is already held.
     */
    private boolean checkWritePermissions(UserAction action)
    {
        this.currentUserAction = action;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ID);
            return false;
        }
        return true;
    }

    private boolean checkInternetPermission()
    {
        // Both INTERNET and ACCESS_NETWORK_STATE must be granted; otherwise both are requested
        // together and false is returned.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        } else
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE}, REQUEST_PERMISSION_INTERNET_ID);
            return false;
        }
    }

    /**
     * Prüfe Telefon Status Zugriffsberechtigung
     *
     * @return True, Zugriffsberechtigung ist vorhanden
     */
    private boolean checkPhoneStatePermissions()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            // The information dialog comes first, and whichever way it closes, by button, cancel
            // or dismiss, the request is sent. False is returned at once, before the user answers.
            MessageDialog messageDialog = new MessageDialog(MainActivity.this, R.string.app_name, R.string.readPhoneStateInfo, MessageDialog.MessageDialogType.INFORMATION, MessageDialog.MessageDialogButtons.OK);
            messageDialog.show();
            messageDialog.setOnMessageDialogAction(new MessageDialog.OnMessageDialogAction()
            {
                @Override
                public void canceled()
                {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION_READ_PHONE_STATE);
                }

                @Override
                public void dismissed()
                {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION_READ_PHONE_STATE);
                }

                @Override
                public void buttonClicked(MessageDialog.MessageDialogButton button)
                {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION_READ_PHONE_STATE);
                }
            });
            return false;
        } else
        {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {

            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ID:
            {
                // An interrupted request can deliver an empty grantResults array, so its length is
                // checked before the first entry is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The stored action is replayed directly, without checkWritePermissions, since
                    // permission is now held; a null action does nothing.
                    if (currentUserAction != null)
                    {
                        switch (currentUserAction)
                        {
                            case OPEN_PROJECT:
                                showOpenProjectDialog();
                                break;
                            case NEW_PROJECT:
                                showNewProjectDialog();
                                break;
                            case EXPORT_AUDIO:
                                startAudioExport();
                                break;
                        }
                    }
                } else
                {
                    new MessageDialog(MainActivity.this, R.string.app_name, R.string.noWritePermission, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
                }
                return;
            }

            case REQUEST_PERMISSION_INTERNET_ID:
            {
                // The first result decides: granted loads the ads, refused shows an error dialog
                // whose every exit finishes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    showAd();
                } else
                {
                    MessageDialog messageDialog = new MessageDialog(MainActivity.this, R.string.app_name, R.string.noInternetPermission, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK);
                    messageDialog.show();
                    messageDialog.setOnMessageDialogAction(new MessageDialog.OnMessageDialogAction()
                    {
                        @Override
                        public void canceled()
                        {
                            finish();
                        }

                        @Override
                        public void dismissed()
                        {
                            finish();
                        }

                        @Override
                        public void buttonClicked(MessageDialog.MessageDialogButton b)
                        {
                            finish();
                        }
                    });
                }
                return;
            }

            case REQUEST_PERMISSION_READ_PHONE_STATE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    registerReadPhoneStateReceiver();
                }
            }

        }
    }

    /**
     * Names the action waiting for storage permission, so onRequestPermissionsResult knows whether
     * to open a project, create one or export audio.
     */
    enum UserAction
    {
        OPEN_PROJECT, NEW_PROJECT, EXPORT_AUDIO
    }
}
