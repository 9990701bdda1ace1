/*
 * Turns spoken phrases from the platform speech recognizer into playback and navigation actions.
 * The caller starts the recognizer with the Intent from getSpeechIntent and then forwards the
 * activity result here. OnActivityResult stores the candidate phrases and tries each one until
 * handleCommand matches it to a localized command word. The matched command goes to the first
 * registered listener or to PlaybackServiceHelper. One lazily created instance holds the shared
 * state: the last candidate list, the kind of the last tried command and a stop flag that the
 * caller clears. Listeners are added or removed only while the voice feature is enabled in the
 * client features.
 */
package com.sollavo.v2.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.TextUtils;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PagesModel;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class SpeechToTextUtil {

    /**
     * English defaults; when the single instance is created, its constructor replaces them with
     * localized strings.
     */
    private static String PLAY_COMMAND = "play";
    private static String LIVE_COMMAND = "live";
    private static String NEXT_COMMAND = "next";
    private static String PREVIOUS_COMMAND= "previous";
    private static String STOP_PLAYING_COMMAND = "stop";
    private static String OPEN_PAGE_COMMAND = "open page";
    private static String CLOSE_PAGE_COMMAND = "close page";
    private static String RESUME_COMMAND = "resume";

    /**
     * A play phrase without the live word is recorded as ON_DEMAND.
     */
    public enum Command {
        PLAY,
        LIVE,
        NEXT,
        PREVIOUS,
        OPEN_PAGE,
        STOP,
        CLOSE_PAGE,
        ON_DEMAND,
        RESUME
    }

    /**
     * Set when a stop phrase is dispatched, and stays true until clearStopCommand is called.
     */
    private boolean isStopCommand;

    /**
     * Assigned before the availability check, so it names the command kind even when the listener
     * refuses it.
     */
    private Command internalCommand;

    private static SpeechToTextUtil instance;

    /**
     * Only the first registered listener receives commands. isCommandAvailable gates each
     * dispatch, and getRequiredContext supplies the context for playback calls and page captions.
     */
    public interface SpeechRecognitionListener {

        boolean isCommandAvailable(Command command);

        void openPage(PageModel.Type type, boolean isUnderline);

        void closePage();

        void playShow(ArrayList<String> recognizedText);

        void requestNotRecognized();

        void playPrevious();

        void playNext();

        void pauseCommand();

        void resumePlaying();

        Context getRequiredContext();

    }

    /**
     * Holds whatever setRecognizedPosts was given; nothing in this class fills it.
     */
    private ArrayList<Model> recognizedPosts;

    /**
     * Candidate phrases from the last successful recognition, in the order the recognizer returned
     * them. It is null until the first result arrives.
     */
    private ArrayList<String> recognitionResults;

    /**
     * True from getSpeechIntent until a result with request code 100 arrives.
     */
    private boolean inProgress = false;

    /**
     * The candidate phrase that handleCommand last accepted.
     */
    private String command;

    /**
     * Duplicates are kept, because addSpeechListener does not check for them.
     */
    private ArrayList<SpeechRecognitionListener> speechListeners = new ArrayList<>();

    /**
     * Voice counts as off while no client features are loaded.
     */
    private boolean isSupported() {
        return SollavoDataStore.getInstance().getClientFeatures() != null && SollavoDataStore.getInstance().getClientFeatures().isVoiceEnabled();
    }

    private SpeechToTextUtil() {
        initCommands();
    }

    /**
     * Not synchronized; the first caller creates the instance and the static field keeps it.
     */
    public static SpeechToTextUtil getInstance() {
        if (instance == null) {
            instance = new SpeechToTextUtil();
        }
        return instance;
    }

    /**
     * Tests the phrase in a fixed order: stop, play, open page, close page, next, previous,
     * resume. An earlier match wins, so "play next" is handled as a play request, not as next.
     * Returns true only when a command was dispatched. Stop is the exception: it returns true even
     * when no listener is registered.
     */
    private boolean handleCommand(String command) {
        if(TextUtils.equals(command.toLowerCase(), STOP_PLAYING_COMMAND) ) {
            // Every dispatch uses only the listener at index 0, and nothing when no listener is
            // registered.
            if( !speechListeners.isEmpty() && speechListeners.get(0) != null) {
                // Force a full stop when nothing is playing or an endless live stream is playing
                boolean forceStop = (PlaybackDataStore.getInstance().getPlayedShow() == null ||
                        ( PlaybackDataStore.getInstance().getPlayedShow().isLive() && PlaybackDataStore.getInstance().getPlayedShow().isEndless())
                );

                isStopCommand = true;
                // Outside the expanded player, a stop always ends playback fully; inside it, a
                // show that needs no forced stop is only paused.
                if(!(speechListeners.get(0).getRequiredContext() instanceof ExpandedPlayerActivity)) {
                    PlaybackServiceHelper.stop(speechListeners.get(0).getRequiredContext(), true);
                } else {
                    if(forceStop) {
                        PlaybackServiceHelper.stop(speechListeners.get(0).getRequiredContext(), forceStop);
                    } else {
                        speechListeners.get(0).pauseCommand();
                    }
                }
            }
            return true;
        }

        // The live test looks at every candidate phrase, not only this one, so the live word in
        // any alternative makes this a live request.
        if (isPlayableCommand(command)) {

            if(isPlayLiveCommand(recognitionResults)) {
                internalCommand = Command.LIVE;
                if(!speechListeners.isEmpty() && speechListeners.get(0) != null) {
                    if(speechListeners.get(0).isCommandAvailable(internalCommand)) {
                        PlaybackServiceHelper.playLive(speechListeners.get(0).getRequiredContext());
                    } else {
                        // Returning false lets OnActivityResult try the next candidate phrase.
                        return false;
                    }
                    // Emptied in place after the live stream starts.
                    recognitionResults.clear();
                    return true;
                }
            } else {
                internalCommand = Command.ON_DEMAND;
                if (!speechListeners.isEmpty() && speechListeners.get(0) != null) {
                    if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                        // The whole candidate list is handed over, not just the matched phrase.
                        // While voice is enabled, it is the same list object this class keeps.
                        speechListeners.get(0).playShow(getRecognitionResults());
                        return true;
                    } else {
                        return false;
                    }
                }
            }

        } else if(command.toLowerCase().contains(OPEN_PAGE_COMMAND)) {
            internalCommand = Command.OPEN_PAGE;
            if(!speechListeners.isEmpty() && speechListeners.get(0).isCommandAvailable(internalCommand)) {
                // The page name is what remains after the open-page words are removed; "open page
                // settings" gives "settings". It is compared, ignoring case, with each page's type
                // key and localized caption, and the first page that matches is opened.
                String pageName = command.toLowerCase().replace(OPEN_PAGE_COMMAND, "").trim();
                ClientFeaturesModel featuresModel = SollavoDataStore.getInstance().getClientFeatures();
                if(featuresModel != null) {
                    PagesModel pagesModel = featuresModel.getPagesModel();
                    if(pagesModel != null && pagesModel.getPages() != null) {
                        for(PageModel pageModel : pagesModel.getPages()) {
                            if(TextUtils.equals(pageModel.getType().getKey().toLowerCase(), pageName.toLowerCase()) ||
                                    TextUtils.equals(pageModel.getCaption(speechListeners.get(0).getRequiredContext()).toLowerCase(), pageName.toLowerCase())) {
                                if( speechListeners != null && speechListeners.get(0) != null) {
                                    speechListeners.get(0).openPage(pageModel.getType(), pageModel.isItSidePage());
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return false;

        } else if(command.toLowerCase().contains(CLOSE_PAGE_COMMAND)) {
            internalCommand = Command.CLOSE_PAGE;
            if(!speechListeners.isEmpty() && speechListeners.get(0) != null) {
                if(speechListeners.get(0).isCommandAvailable(internalCommand)) {
                    speechListeners.get(0).closePage();
                    return true;
                }
            }
            return false;

        } else if(isNextCommand(command.toLowerCase())) {
            internalCommand = Command.NEXT;
            if(!speechListeners.isEmpty() && speechListeners.get(0) != null) {
                if(speechListeners.get(0).isCommandAvailable(internalCommand)) {
                    speechListeners.get(0).playNext();
                    return true;
                }
            }

        } else if(isPreviousCommand(command.toLowerCase())) {
            internalCommand = Command.PREVIOUS;
            if(!speechListeners.isEmpty() && speechListeners.get(0) != null) {
                if(speechListeners.get(0).isCommandAvailable(internalCommand)) {
                    speechListeners.get(0).playPrevious();
                    return true;
                }
            }

        } else if(isResumeCommand(command.toLowerCase())) {
            internalCommand = Command.RESUME;
            if(!speechListeners.isEmpty() && speechListeners.get(0) != null) {
                if(speechListeners.get(0).isCommandAvailable(internalCommand)) {
                    speechListeners.get(0).resumePlaying();
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Each word comes from the current locale through LocaleUtils.
     */
    private static void initCommands() {
        PLAY_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_play);
        LIVE_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_live);
        NEXT_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_next);
        PREVIOUS_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_previous);
        STOP_PLAYING_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_stop);
        OPEN_PAGE_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_open_page);
        CLOSE_PAGE_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_close_page);
        RESUME_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_resume);
    }

    /**
     * When the greeting resource contains "::", a fixed English greeting and a blank line go
     * before the tip. Otherwise the tip follows the greeting directly, with no separator added.
     */
    private String buildTip(String tip) {
        String dialogText = LocaleUtils.getInstance().getString(R.string.voice_dialog_greetings);
        if(dialogText.contains("::")) {
            tip = "Hi, how can I help you?" + "\n\n" + tip;
        } else {
            tip = dialogText + tip;
        }

        return tip;
    }

    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        if(!isSupported()) {
            return;
        }
        // Only request code 100 is handled, so the recognizer must be started with that code.
        // Other results leave inProgress unchanged.
        if (requestCode == 100) {
            inProgress = false;
            // A cancelled or failed recognition keeps the previous results and sends no
            // not-recognized callback.
            if (resultCode == Activity.RESULT_OK && null != data) {
                recognitionResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                boolean commandHandled = false;
                // Phrases are tried in recognizer order, and the first one handleCommand accepts
                // ends the loop.
                for (String command : recognitionResults) {

                    if (handleCommand(command)) {
                        this.command = command;
                        commandHandled = true;
                        break;
                    }

                }

                // Sent once, after every candidate has failed.
                if (!commandHandled && !speechListeners.isEmpty() && speechListeners.get(0) != null) {
                    speechListeners.get(0).requestNotRecognized();
                }

            }
        }
    }

    /**
     * True only when the lowercased phrase begins with the play word: "play jazz hour" matches,
     * "now play jazz" does not.
     */
    public boolean isPlayableCommand(String command) {
        return command.toLowerCase().contains(PLAY_COMMAND) && (command.toLowerCase().startsWith(PLAY_COMMAND));
    }

    /**
     * Marks recognition as in progress. The same code is passed as both the main language and the
     * only additional language, and the prompt is the greeting followed by promptText.
     */
    public Intent getSpeechIntent(String languageCode, String promptText) {
        inProgress = true;
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode);
        intent.putExtra("android.speech.extra.ADDITIONAL_LANGUAGES", new String[]{languageCode});
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, buildTip(promptText));

        return intent;
    }

    /**
     * Does nothing while voice is disabled, so a listener offered then is never called.
     */
    public void addSpeechListener(SpeechRecognitionListener listener) {
        if(isSupported()) {
            speechListeners.add(listener);
        }
    }

    public void clearStopCommand() {
        isStopCommand = false;
    }

    public boolean isStopCommandCalled() {
        return isStopCommand;
    }

    public void clearRecognitionResults() {
        if(recognitionResults != null) {
            recognitionResults.clear();
        }
    }

    /**
     * Also does nothing while voice is disabled, so a listener added earlier stays registered if
     * the feature is turned off before removal.
     */
    public void removeSpeechListener(SpeechRecognitionListener listener) {
        if(isSupported()) {
            speechListeners.remove(listener);
        }
    }

    /**
     * While voice is enabled, this returns the stored list itself, which is null before any
     * result. Otherwise it returns a new empty list.
     */
    public ArrayList<String> getRecognitionResults() {
        return isSupported() ? recognitionResults : new ArrayList<String>();
    }

    public ArrayList<Model> getRecognizedPosts() {
        return recognizedPosts;
    }

    public Command getInternalCommand() {
        return internalCommand;
    }

    public void setRecognizedPosts(ArrayList<Model> recognizedPosts) {
        this.recognizedPosts = recognizedPosts;
    }

    /**
     * Each candidate is tested with the play word removed. The loop stops at the first candidate
     * that contains the live word as a whole word.
     */
    public boolean isPlayLiveCommand(ArrayList<String> recognitionResults) {
        boolean result = false;
        // Quoting makes the localized live word match literally, so any regex characters in it are
        // not interpreted.
        Pattern liveWord = Pattern.compile("\\b" + Pattern.quote(LIVE_COMMAND) + "\\b");
        for(String command : recognitionResults) {
            String trimmedCommand = getTrimmedCommand(command);
            // The equality test is covered by the whole-word test whenever the phrase is non-empty;
            // for example, "play live radio" trims to "live radio", which matches, and "play olive
            // grove" does not.
            result = TextUtils.equals(trimmedCommand, LIVE_COMMAND) || (!TextUtils.isEmpty(trimmedCommand) && liveWord.matcher(trimmedCommand).find());
            if(result) {
                break;
            }
        }

        return result;
    }

    /**
     * Unlike the list overload, this is a plain substring test, so "olive" also matches the live
     * word "live".
     */
    public boolean isPlayLiveCommand(String command) {
        return TextUtils.equals(command, LIVE_COMMAND) || (!TextUtils.isEmpty(command) && command.contains(LIVE_COMMAND));
    }

    /**
     * Matches whenever the phrase contains the next word anywhere, as in "skip to the next one".
     */
    public boolean isNextCommand(String command) {
        return TextUtils.equals(command, NEXT_COMMAND) || (!TextUtils.isEmpty(command) && command.contains(NEXT_COMMAND));
    }
    public boolean isResumeCommand(String command) {
        return TextUtils.equals(command, RESUME_COMMAND) || (!TextUtils.isEmpty(command) && command.contains(RESUME_COMMAND));
    }

    public boolean isPreviousCommand(String command) {
        return TextUtils.equals(command, PREVIOUS_COMMAND) || (!TextUtils.isEmpty(command) && command.contains(PREVIOUS_COMMAND));
    }

    /**
     * Removes every occurrence of the play word, not just the leading one, then trims, so "play
     * live" becomes "live".
     */
    public String getTrimmedCommand(String command) {
        return command.toLowerCase().replace(PLAY_COMMAND, "").trim();
    }

}
