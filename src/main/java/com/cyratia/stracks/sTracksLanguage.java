/*
 * Picks the display language for the main activity's texts and, for German, overwrites the
 * inherited label strings and the label arrays for data fields, actions and views. The choice
 * comes from a stored preference, with the caller's value as fallback, and is kept in the
 * inherited language field. When the choice is not German, nothing is overwritten. In both cases
 * the popup menu is set up last, after every text has its final value.
 */
package com.cyratia.stracks;

import android.content.SharedPreferences;

/**
 * The texts of the main activity: English stand at their declarations in sTracksRoot, German are set here.
 */
public abstract class sTracksLanguage extends sTracksTrack {

    /**
     * lang_def is used only when no language has been stored yet, so a saved choice always wins
     * over it.
     */
    public void language_init(String lang_def) {
        // Reads the same private preferences file under the key language, so a choice stored there
        // persists across launches.
        SharedPreferences prefs = getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE);
        // getString returns lang_def only when the key is absent, so if lang_def is null and
        // nothing is stored, language is null and the equals call below throws a
        // NullPointerException.
        language = prefs.getString("language", lang_def);
        log("language = " + language);

        // The comparison is exact and case-sensitive: only the value Deutsch switches texts, and
        // any other value, such as deutsch or an unknown language, keeps the inherited defaults.
        if (language.equals("Deutsch")) {
            string_address = "Adresse";
            // German letters are written as Unicode escapes, so the source stays plain ASCII while
            // the runtime strings hold the real umlauts and sharp s.
            string_adjust_altitude = "H\u00f6he anpassen";
            string_altitude = "H\u00f6he";
            string_apply = "\u00dcbernehmen";
            string_ascent = "Aufstieg";
            string_begin_new_track = "Neuen Track beginnen";
            string_break = "Pause";
            string_cadence = "Trittfrequenz";
            string_calibration = "Kalibrierung";
            string_call = "Anrufen";
            string_cancel = "Abbrechen";
            string_city = "Stadt";
            string_close_app = "sTracks schlie\u00dfen";
            string_color = "Farbe";
            string_configuration = "Konfiguration";
            string_configure_page = "Seite konfigurieren";
            string_course = "Route";
            string_courses = "Routen";
            string_current_password = "Aktuelles Passwort";
            string_data_field = "Datenfeld";
            string_default = "Standard";
            string_description = "Beschreibung";
            string_discard_track = "Track verwerfen";
            string_disconnect = "Trennen";
            string_dist_last_point = "Distanz zum letzten Punkt";
            string_distance = "Distanz";
            string_elevation_profile = "H\u00f6henprofil";
            string_exit_stracks = "sTracks beenden";
            string_exit_sure = "sTracks wirklich beenden ?";
            string_fields = "Felder";
            string_finish_current_recording = "Bitte zuerst die laufende Aufzeichnung beenden.";
            string_finish_track = "Track beenden";
            string_general = "Allgemein";
            string_heartrate = "Herzfrequenz";
            string_help = "Hilfe";
            string_load_track = "Track laden";
            string_lock_display = "Display sperren";
            string_lock_display_text = "Display sperren ? Leiser-Taste entsperrt.";
            string_login = "Anmelden";
            string_map = "Karte";
            string_movement_detected = "Bewegung erkannt";
            string_never_remind_again = "Nicht mehr erinnern";
            string_new_password = "Neues Passwort";
            string_no = "Nein";
            string_no_current_recording = "Keine laufende Aufzeichnung.";
            string_no_gps_msg = "Bitte vor dem Start auf ein GPS Signal warten.";
            string_no_gps_signal = "Kein GPS Signal";
            string_none = "Keine";
            string_ok = "OK";
            string_only_full = "nur in sTracks Voll-Version verf\u00fcgbar.";
            string_password = "Passwort";
            string_password_sent = "Das Passwort wurde gesendet.";
            string_permissions = "Berechtigungen";
            string_phone_call = "Anruf";
            string_please_give_user_name = "Bitte einen Benutzernamen angeben.";
            string_power = "Leistung";
            string_recording_continues = "Die Aufzeichnung l\u00e4uft weiter.";
            string_recording_continues1 = "Die Aufzeichnung l\u00e4uft im Hintergrund weiter.";
            string_recording_starts = "Die Aufzeichnung beginnt.";
            string_recording_stopped = "Die Aufzeichnung ist angehalten.";
            string_recording_without_gps = "Aufzeichnung ohne GPS (Indoor)";
            string_repeat = "Wiederholen";
            string_resume_current_track = "Aktuellen Track fortsetzen";
            string_resume_recording = "Aufzeichnung fortsetzen";
            string_resume_track = "Track fortsetzen";
            string_satellites = "Satelliten";
            string_screen_off = "Bildschirm aus";
            string_search = "Suchen";
            string_set_password = "Passwort setzen";
            string_settings = "Einstellungen";
            string_speed = "Geschwindigkeit";
            string_start_recording = "Aufzeichnung starten";
            string_store_as_waypoint = "Als Waypoint speichern";
            string_street = "Stra\u00dfe";
            string_temperature = "Temperatur";
            string_time = "Zeit";
            string_upload = "Hochladen";
            string_user_name = "Benutzername";
            string_wait_gps_signal = "Bitte auf ein GPS Signal warten.";
            string_waypoint = "Waypoint";
            string_waypoints = "Waypoints";
            string_yes = "Ja";

            // Replaces the whole array rather than single entries, with 75 labels. Entries are
            // matched by position, so reordering, adding or dropping one shifts every later label
            // onto the wrong index.
            data_label = new String[] {
                "Keine", "Distanz", "Zeit", "Pause", "Uhrzeit", "Datum", "Geschwindigkeit", "\u00d8 Geschw.", "Max. Geschw.", "H\u00f6he",
                "Aufstieg", "Abstieg", "Steigung", "Max. Steigung", "Min. Steigung", "Breite", "L\u00e4nge", "Genauigkeit", "Luftdruck", "Luftdruck NN",
                "Richtung", "Kompass", "Herzfrequenz", "Min. Herzfrequenz", "Max. Herzfrequenz", "\u00d8 Herzfrequenz", "Akku", "Distanz Home", "H\u00f6hendifferenz", "Drehmoment",
                "Leistung", "\u00d8 Leistung", "Max. Leistung", "Trittfrequenz", "\u00d8 Trittfrequenz", "Max. Trittfrequenz", "Rundenzeit", "Rundendistanz", "Rundenaufstieg", "Runden-Geschw.",
                "Runden-Herzfrequenz", "Runden-Leistung", "Runden-Trittfrequenz", "Extra", "Herzfrequenz %", "Temperatur", "HRV RR", "HRV SDNN", "HRV RMSSD", "HRV lnRMSSD",
                "HRV pNN50", "HRV Score", "HRV Zeit", "HRV Artefakte", "Routendistanz", "Route verbleibend", "Routenzeit", "Route Restzeit", "Routenaufstieg", "Route Restaufstieg",
                "Abstand zur Route", "Geschw. roh", "Raddistanz", "GPS H\u00f6he", "GPS Aufstieg", "GPS Anzahl", "GPS Geschw.", "Position", "SRTM3 H\u00f6he", "SRTM3 Aufstieg",
                "SRTM3 Distanz", "Baro H\u00f6he", "Baro Aufstieg", "Kalibrierungen", "Interaktion" };
            // Holds 17 action names, and Keine appears at both index 4 and index 6. Each duplicate
            // stays in place so the positions of the later entries do not shift.
            action_name = new String[] {
                "Start/Stop", "Runde/Beenden", "Men\u00fc", "Tracks", "Keine", "Waypoint", "Keine", "Kalibrierung", "Web", "Sperren",
                "Konfigurieren", "Standby", "Bildschirm aus", "Indoor", "N\u00e4chste Seite", "Vorige Seite", "System" };
            // Holds nine view names in order: three numbered pages, then the map, satellites,
            // elevation profile, heart rate, power and speed.
            view_name = new String[] { "Seite 1", "Seite 2", "Seite 3", "Karte", "Satelliten", "H\u00f6henprofil", "Herzfrequenz", "Leistung", "Geschwindigkeit" };
        }
        // Runs after the branch in every case, so anything it reads from these strings and arrays
        // already holds the chosen language's values.
        init_popup_menu();
    }
}
