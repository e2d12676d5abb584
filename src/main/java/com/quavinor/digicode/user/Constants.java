/*
 * Static values the app shares: the shared-preference file and key names, storage folder and file
 * names with their format versions, integer codes for import and export types and activity
 * requests, enums for access, share, document, media, import result and search kinds, and four BLE
 * UUID strings. CommonSecureActivity, for one, reads the preference keys and the notification
 * extra name from here. Fields without final are public static and can be reassigned at runtime.
 */
package com.quavinor.digicode.user;

public class Constants {

    public static String TZ_API_KEY ="YOUR_API_KEY";

    /**
     * Base address of the geocoding and time zone web service used with TZ_API_KEY.
     */
    public static String TZ_BASE_URL = "https://maps.googleapis.com";

    public static String AES_KEY ="Qv9!dG4c0dE#sh7K";

    public final static String SUPPORTED_FIRMWARE_VERSION = "1.0.3";

    /**
     * Name of the preference file, opened with MODE_PRIVATE; the CDVIPREFS_ keys below are entries
     * in it.
     */
    public final static String CDVIPREFS = "CDVIUserPrefs";
    public final static String CDVIPREFS_PWD = "pwd";
    /**
     * Read as a boolean defaulting to false; when true, a notification launch skips the login
     * check.
     */
    public final static String CDVIPREFS_BYPASSPWD = "bypasspwd";
    public final static String CDVIPREFS_DONESETUP = "doneSetup";
    public final static String CDVIPREFS_DONEINTRO = "doneIntro";
    public final static String CDVIPREFS_REMINDERTRIES = "reminderTries";
    /**
     * Upper limit paired with the reminderTries key.
     */
    public final static int CDVIPREFS_REMINDERTRIES_MAX = 2;
    public final static String CDVIPREFS_REMVILLE = "reminderVille";
    public final static String CDVIPREFS_REMANIMAL = "reminderAnimal";
    public final static String CDVIPREFS_REMCOULEUR = "reminderCouleur";
    public final static String CDVIPREFS_NOTIFICATIONS = "notifications";
    public final static String CDVIPREFS_GEOLOC = "geoloc";
    /**
     * Holds the last login time as epoch milliseconds from Date.getTime(); zero or absent means no
     * login.
     */
    public final static String CDVIPREFS_LASTLOGIN = "lastLogin";
    public final static String CDVIPREFS_ELAPSEDMS = "elapsedMs";
    public final static String CDVIPREFS_RTCMS = "rtcMs";

    /**
     * Folder names, with CDVI_DIR as the first; the others name folders for temporary, personal,
     * document, contact, export, media and note files.
     */
    public final static String CDVI_DIR = "CDVIUser";
    public final static String TEMP_DIR = "temp";
    public final static String PERSONAL_DIR = "personal";
    public final static String DOCUMENTS_DIR = "docs";
    public final static String CONTACT_DIR = "contacts";
    public final static String EXPORT_DIR = "export";
    public final static String MEDIA_DIR = "media";
    public final static String NOTES_DIR = "notes";
    public final static String EXPORT_CONTACT_FILE_NAME = "contact.cdvi";
    /**
     * Each exported file name has its own version number beside it, so the formats can change
     * apart.
     */
    public final static int EXPORT_CONTACT_FILE_VERSION = 1;
    public final static String EXPORT_DOCUMENT_FILE_NAME = "document.cdvi";
    public final static int EXPORT_DOCUMENT_FILE_VERSION = 1;
    public final static String IMPORT_FILE_NAME = "import.cdvi";
    public final static String USER_SHARE_FILE_NAME = "ActiveBLE";
    public final static int USER_SHARE_FILE_VERSION = 1;

    /**
     * Distinct codes, 1 to 4, telling apart kinds of imported file.
     */
    public final static int IMPORT_FILE_TYPE_INSTALL_CFG = 1;
    public final static int IMPORT_FILE_TYPE_INSTALL_USER = 2;
    public final static int IMPORT_FILE_TYPE_USER_CONTACT = 3;
    public final static int IMPORT_FILE_TYPE_USER_DOCUMENT = 4;

    /**
     * Distinct codes, 1 to 3, telling apart document, note and media exports.
     */
    public static final int EXPORT_DOCUMENT_TYPE = 1;
    public static final int EXPORT_NOTE_TYPE = 2;
    public static final int EXPORT_MEDIA_TYPE = 3;

    public enum CDVIUserAccessType {
        CDVIUserPersonal,
        CDVIUserContact
    }

    public enum CDVIUserAccessMode {
        CDVIUserConnected,
        CDVIUserOffline
    }

    public enum CDVIUserShareType {
        permanent,
        temporary
    }

    public enum CDVIUserDocumentType {
        identity,
        passport,
        driver,
        bank
    }

    public enum CDVIUSerImportResult {
        ok,
        incomptatible,
        saveerror,
        existing,
        missing
    }

    public enum CDVIUserMediaType {
        photo,
        video
    }

    /**
     * Lists the access type and document type names again, with the media types and note, so one
     * search filter covers every kind.
     */
    public enum CDVIUserSearchType {
        CDVIUserPersonal,
        CDVIUserContact,
        identity,
        passport,
        driver,
        bank,
        photo,
        video,
        note
    }

    /**
     * Full 128-bit UUIDs built on the Bluetooth base UUID; the name suffix matches the 16-bit
     * part.
     */
    public static String UUID_190A = "0000190a-0000-1000-8000-00805f9b34fb";
    public static String UUID_292F = "0000292f-0000-1000-8000-00805f9b34fb";
    public static String UUID_55AA = "000055aa-0000-1000-8000-00805f9b34fb";
    public static String UUID_2931 = "00002931-0000-1000-8000-00805f9b34fb";

    /**
     * Request codes, each distinct, so onActivityResult and permission callbacks can tell which
     * request returned.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1;
    public static final int REQUEST_PICK_IMAGE = 2;
    public static final int REQUEST_CONTACT = 3;
    public static final int REQUEST_MAIL = 4;
    public static final int REQUEST_ENABLE_BT = 5;
    public static final int REQUEST_FINE_LOCATION = 6;
    public static final int REQUEST_CALL_PHONE = 7;

    public static final int NOTIFICATION_THRESHOLD = 500;
    public static final float MARKER_HUE = 207.0f;

    /**
     * Intent extra key whose presence marks a launch from a notification.
     */
    public final static String NOTIFICATION_EXTRA_NAME = "notextra";

}
