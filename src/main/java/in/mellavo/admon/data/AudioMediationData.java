/*
 * Keeps two audio-ad counters, the puzzle gap and the number of audio ads seen on a puzzle, inside
 * an AudioMediationDataField and stores them as JSON in a per-game file. The constructor loads the
 * file straight away, so a new instance starts from the stored values or else from the field's
 * defaults. The setters only change memory, and nothing reaches disk until saveData is called.
 * Read, parse and write failures are logged and then swallowed, so callers never see an exception
 * from this class.
 */
package in.mellavo.admon.data;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.util.FileManager;
import in.mellavo.admon.util.Logger;
import in.mellavo.admon.util.MediationUtil;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import org.jetbrains.annotations.NotNull;

public final class AudioMediationData {
    @NotNull
    private AudioMediationDataField audioMediationDataField = new AudioMediationDataField();

    /**
     * The name is built from the configured game id, so each game keeps its own file; a game id of
     * 42 gives "42-AudioMediationData.json".
     */
    private final String getDataFileName() {
        return AdmonMediation.Companion.getInstance().getAdmonConfig().gameId() + "-AudioMediationData.json";
    }

    private final void loadData() {
        Logger.INSTANCE.d("Data:", "AudioMediationData: loadData");
        try {
            String data = FileManager.INSTANCE.readFile(getDataFileName());
            Logger.INSTANCE.d("Data:", "AudioMediationData: loadData: loaded - " + data);
            // Empty or invalid content is skipped, which leaves the field at its defaults.
            if (MediationUtil.INSTANCE.isValidString(data)) {
                try {
                    // getJsonObject throws when the root is not a JSON object; the inner catch
                    // logs the raw text along with the error.
                    JsonObject jsonObject = JsonElementKt.getJsonObject(Json.Default.parseToJsonElement(data));
                    this.audioMediationDataField.parseJson(jsonObject);
                } catch (Exception e) {
                    Logger.INSTANCE.e("Data:", "AudioMediationData: Could not parse data of loadData " + data, e);
                }
            }
        } catch (Exception e) {
            Logger.INSTANCE.e("Data:", "AudioMediationData: Could not parse data of loadData", e);
        }
    }

    public final int getAudioAdPuzzleGap() {
        return this.audioMediationDataField.getAudioAdPuzzleGap();
    }

    public final int getNumAudioSeenOnAPuzzle() {
        return this.audioMediationDataField.getNumAudioSeenOnAPuzzle();
    }

    public AudioMediationData() {
        Logger.INSTANCE.d("Data:", "AudioMediationData: trying to load data");
        loadData();
    }

    public final void saveData() {
        Logger.INSTANCE.d("Data:", "AudioMediationData: saveRuntime");
        try {
            JsonObject jsonObject = this.audioMediationDataField.toJson();
            // Only a valid object is written, so an invalid serialisation leaves the previous file
            // in place.
            if (MediationUtil.INSTANCE.isValidJSONObject(jsonObject)) {
                FileManager.INSTANCE.writeFile(getDataFileName(), jsonObject.toString());
            }
        } catch (Exception e) {
            Logger.INSTANCE.e("Data:", "AudioMediationData: Could not parse data of saveData", e);
        }
    }

    public final void setAudioAdPuzzleGap(int audioAdPuzzleGap) {
        this.audioMediationDataField.setAudioAdPuzzleGap(audioAdPuzzleGap);
    }

    public final void setNumAudioSeenOnAPuzzle(int numAudioSeenOnAPuzzle) {
        this.audioMediationDataField.setNumAudioSeenOnAPuzzle(numAudioSeenOnAPuzzle);
    }
}
