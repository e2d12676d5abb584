/*
 * Keeps the app's records as files under the app's private files directory, and lists, searches,
 * exports and imports them. Each access sheet, document, note or media record is one
 * Java-serialized ArrayList<String> in its own subdirectory, and the position of each string is
 * the on-disk format, so the save, load, list, search and duplicate-check methods must agree on
 * the same indices. File names carry display fields plus a millisecond timestamp and end in
 * ".cdvi", and pictures sit beside a record under the same name with ".png", ".recto.png" or
 * ".verso.png". Export writes a JSON array, AES-encrypts and Base64-encodes it, then zips it with
 * any picture into an "export" folder in the external cache. Import reverses that from the "temp"
 * folder and stores the result through the same save methods. initFileSystem must run before any
 * save, because the save methods open files inside subdirectories they never create.
 */
package com.quavinor.digicode.user.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;

import com.quavinor.digicode.user.Constants;
import com.quavinor.digicode.user.Constants.CDVIUSerImportResult;
import com.quavinor.digicode.user.Constants.CDVIUserAccessMode;
import com.quavinor.digicode.user.Constants.CDVIUserAccessType;
import com.quavinor.digicode.user.Constants.CDVIUserDocumentType;
import com.quavinor.digicode.user.Constants.CDVIUserMediaType;
import com.quavinor.digicode.user.Constants.CDVIUserSearchType;
import com.quavinor.digicode.user.Constants.CDVIUserShareType;
import com.quavinor.digicode.user.R;
import com.quavinor.digicode.user.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

import static com.quavinor.digicode.user.Constants.CDVIUSerImportResult.existing;
import static com.quavinor.digicode.user.Constants.CDVIUSerImportResult.incomptatible;
import static com.quavinor.digicode.user.Constants.CDVIUSerImportResult.missing;
import static com.quavinor.digicode.user.Constants.CDVIUSerImportResult.ok;
import static com.quavinor.digicode.user.Constants.CDVIUSerImportResult.saveerror;
import static com.quavinor.digicode.user.Constants.CDVIUserAccessMode.CDVIUserConnected;
import static com.quavinor.digicode.user.Constants.CDVIUserAccessType.CDVIUserContact;
import static com.quavinor.digicode.user.Constants.CDVIUserAccessType.CDVIUserPersonal;

public class FileConnector {
    private final String LOG_TAG = "FileConnector";
    /**
     * When true, verbose and info logs record each file path that is loaded or saved, the import
     * file type and version, and the Base64 export payload.
     */
    boolean secureDebug = true;
    /**
     * Supplies the private files directory, the external cache directory for exports, the
     * resources for default door names and the content resolver used to read the device ID.
     */
    Context mContext;
    /**
     * Chunk size in bytes for copying the payload and pictures into zip entries during export; the
     * same array is reused for each entry.
     */
    final int OUT_BUFFER = 2048;

    /**
     * Only stores the context; no directory is created or read until initFileSystem or one of the
     * file methods runs.
     */
    public FileConnector(Context context){
        mContext = context;
    }

    /**
     * Creates the five record subdirectories if absent and leaves existing ones and their contents
     * alone, so it can be called on every start. mkdir creates one level only, which is enough
     * because getFilesDir creates the parent. The "temp" folder read by importShareFile and the
     * export folder are not created here.
     */
    public void initFileSystem(){
        String appDir = mContext.getFilesDir().getPath();
        if (!(new File(appDir+"/personal"  ).exists())) new File(appDir+"/personal" ).mkdir();
        if (!(new File(appDir+"/contacts"  ).exists())) new File(appDir+"/contacts" ).mkdir();
        if (!(new File(appDir+"/docs"      ).exists())) new File(appDir+"/docs"     ).mkdir();
        if (!(new File(appDir+"/notes"     ).exists())) new File(appDir+"/notes"    ).mkdir();
        if (!(new File(appDir+"/media"     ).exists())) new File(appDir+"/media"    ).mkdir();
    }
    //-----------------------------------------------------

    public String saveContact(AccessSheet accessSheet){
        // Returns the file name used, or null when the sheet is null or writing fails. A sheet
        // that already has a file name keeps it, so saving an edited sheet overwrites its own file
        // instead of creating a second one.
        if (accessSheet==null) return null;
        String filename;
        if (accessSheet.getFilename()!=null && accessSheet.getFilename().length()>0){
            filename=accessSheet.getFilename();
        } else {
            // A new sheet gets a name built from its last name, first name and the current time in
            // milliseconds, the four-part form that decodedFileName expects when lists are built.
            filename = encodedFileName(accessSheet);
        }
        // The sheet's access type picks the directory: personal sheets go to "personal" and
        // partner sheets to "contacts".
        String targetPath = getFullAccessPath(accessSheet.getAccesType())+"/"+filename;
        try {
            String favorite="0";
            if (accessSheet.isFavorite()) favorite = "1";
            else favorite = "0";
            // Any older version is removed before the new stream is opened, so the file ends up
            // holding only the list written below.
            if ( new File(targetPath).exists() ) new File(targetPath).delete();
            // The index comments are the file format. getContact reads all of them back, the list
            // methods read subsets, getSearchResults reads 0 to 8 and 32, and fileIdExists
            // compares index 17. New fields go at the end: getContact stops early for lists under
            // 21 entries and reads 32 and 33 only when present.
            ArrayList<String> outArray = new ArrayList<>();
            outArray.add(accessSheet.getAccessMode().toString()); //0
            outArray.add(accessSheet.getFirstname());             //1
            outArray.add(accessSheet.getLastname());              //2
            outArray.add(accessSheet.getEmail());                 //3
            outArray.add(accessSheet.getTelephone());             //4
            outArray.add(accessSheet.getAddress());               //5
            outArray.add(accessSheet.getPostCode());              //6
            outArray.add(accessSheet.getCity());                  //7
            outArray.add(accessSheet.getFloor());                 //8
            outArray.add(accessSheet.getCodeName1());             //9
            outArray.add(accessSheet.getCodeName2());             //10
            outArray.add(accessSheet.getCodeName3());             //11
            outArray.add(accessSheet.getCode1());                 //12
            outArray.add(accessSheet.getCode2());                 //13
            outArray.add(accessSheet.getCode3());                 //14
            outArray.add(accessSheet.getShareType().toString());  //15
            outArray.add(favorite);                               //16
            outArray.add(accessSheet.getUniqueFileId());          //17
            outArray.add(accessSheet.getBoxId());                 //18
            // Stored as a decimal string; getContact turns it back with Integer.parseInt, so it
            // must stay a plain integer.
            outArray.add(accessSheet.getNbTerms()+"");            //19
            //info contact sharing
            outArray.add(accessSheet.getShareStartDate());        //20
            outArray.add(accessSheet.getShareEndDate());          //21
            outArray.add(accessSheet.getShareStartTime());        //22
            outArray.add(accessSheet.getShareEndTime());          //23
            // Days are stored as "1" or "0"; readers test equals("1"), so any other value reads
            // back as false.
            outArray.add(accessSheet.isShareMon()?"1":"0");       //24
            outArray.add(accessSheet.isShareTues()?"1":"0");      //25
            outArray.add(accessSheet.isShareWed()?"1":"0");       //26
            outArray.add(accessSheet.isShareThu()?"1":"0");       //27
            outArray.add(accessSheet.isShareFri()?"1":"0");       //28
            outArray.add(accessSheet.isShareSat()?"1":"0");       //29
            outArray.add(accessSheet.isShareSun()?"1":"0");       //30
            outArray.add(accessSheet.getShareLimit()+"");         //31
            outArray.add(accessSheet.getCountry());               //32
            outArray.add(accessSheet.getTimezone());              //33
            // The whole list is written as one serialized object, which getContact and the list
            // methods read with a single readObject and a cast to ArrayList<String>.
            FileOutputStream fout = new FileOutputStream (targetPath);
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(outArray);
            if (secureDebug) Log.v(LOG_TAG,targetPath+" file saved");
            oos.flush();
            oos.close();

        } catch (Exception e) {
            // Any failure, for example a null enum when calling toString, is logged and reported
            // as a null file name so the caller knows nothing usable was saved.
            Log.e(LOG_TAG,e.getMessage());
            filename = null;
        }
        return filename;
    }

    //-----------------------------------------------------
    public boolean setFavorite(String filename, boolean favorite){
        // Toggles the favorite flag of a partner sheet by loading the full record with getContact
        // and writing every field back with index 16 changed. It looks in the contacts directory,
        // so it cannot mark personal sheets. Returns false for a null name, a missing or
        // unreadable file, or a write error.
        if (filename==null) return false;
        //charger le fichier
        AccessSheet accessSheet = getContact(filename,CDVIUserContact);
        // getContact gives null when the file is missing or cannot be decoded, so nothing is
        // rewritten in that case.
        if (accessSheet==null) return false;
        String targetPath = getFullAccessPath(CDVIUserContact)+"/"+filename;
        try {
            String favStr="0";
            if (favorite) favStr = "1";
            else favStr = "0";
            // The old file is removed before the full record is written again under the same name.
            if ( new File(targetPath).exists() ) new File(targetPath).delete();
            // This list must follow the same order as saveContact, or toggling a favorite would
            // shift every later field and getContact would read the wrong values.
            ArrayList<String> outArray = new ArrayList<String>();
            outArray.add(accessSheet.getAccessMode().toString());
            outArray.add(accessSheet.getFirstname());
            outArray.add(accessSheet.getLastname());
            outArray.add(accessSheet.getEmail());
            outArray.add(accessSheet.getTelephone());
            outArray.add(accessSheet.getAddress());
            outArray.add(accessSheet.getPostCode());
            outArray.add(accessSheet.getCity());
            outArray.add(accessSheet.getFloor());
            outArray.add(accessSheet.getCodeName1());
            outArray.add(accessSheet.getCodeName2());
            outArray.add(accessSheet.getCodeName3());
            outArray.add(accessSheet.getCode1());
            outArray.add(accessSheet.getCode2());
            outArray.add(accessSheet.getCode3());
            outArray.add(accessSheet.getShareType().toString());
            // The only entry that differs from the record just loaded.
            outArray.add(favStr);
            outArray.add(accessSheet.getUniqueFileId());
            outArray.add(accessSheet.getBoxId());
            outArray.add(accessSheet.getNbTerms()+"");
            //info contact sharing
            outArray.add(accessSheet.getShareStartDate());
            outArray.add(accessSheet.getShareEndDate());
            outArray.add(accessSheet.getShareStartTime());
            outArray.add(accessSheet.getShareEndTime());
            outArray.add(accessSheet.isShareMon()?"1":"0");
            outArray.add(accessSheet.isShareTues()?"1":"0");
            outArray.add(accessSheet.isShareWed()?"1":"0");
            outArray.add(accessSheet.isShareThu()?"1":"0");
            outArray.add(accessSheet.isShareFri()?"1":"0");
            outArray.add(accessSheet.isShareSat()?"1":"0");
            outArray.add(accessSheet.isShareSun()?"1":"0");
            outArray.add(accessSheet.getShareLimit()+"");
            outArray.add(accessSheet.getCountry());
            outArray.add(accessSheet.getTimezone());
            FileOutputStream fout = new FileOutputStream (targetPath);
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(outArray);
            if (secureDebug) Log.v(LOG_TAG,targetPath+" file saved");
            oos.flush();
            oos.close();
        } catch (Exception e) {
            // A write failure after the delete above means the old file is gone and the method
            // reports false.
            Log.e(LOG_TAG,e.getMessage());
            return false;
        }
        return true;
    }

    public boolean deleteContact(AccessSheet accessSheet){
        // Returns false for a null sheet or an exception; otherwise the result is whatever
        // deleteContactPicture returns. A record file that was already missing is not treated as
        // an error.
        if (accessSheet==null) return false;
        String filename;
        // The file name is resolved in the same way as in saveContact, so a sheet loaded from disk
        // names the file it came from.
        if (accessSheet.getFilename()!=null && accessSheet.getFilename().length()>0){
            filename=accessSheet.getFilename();
        } else {
            filename = encodedFileName(accessSheet);
        }
        String targetPath = getFullAccessPath(accessSheet.getAccesType())+"/"+filename;
        try {
            // Whether or not the record file existed and was removed, the result comes from
            // deleteContactPicture, so the sheet's picture is removed in both cases.
            if ( new File(targetPath).exists() && new File(targetPath).delete()){
                return deleteContactPicture(filename, accessSheet.getAccesType());
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            return false;
        }
        return deleteContactPicture(filename, accessSheet.getAccesType());
    }

    /**
     * Loads one full sheet from the directory of the given access type. The file name and access
     * type on the result come from the arguments, not from the file. Returns null when the file is
     * absent or on any read or parse error, such as an unknown enum name passed to valueOf or a
     * non-numeric count.
     */
    public AccessSheet getContact(String filename, CDVIUserAccessType accessType){
        AccessSheet accessSheet = new AccessSheet();
        String targetPath = getFullAccessPath(accessType)+"/"+filename;
        if ( !(new File(targetPath).exists()) ) return null;
        try {
            FileInputStream inStream = new FileInputStream(targetPath);
            ObjectInputStream ois = new ObjectInputStream(inStream);
            // Unchecked cast: a file holding some other serialized type raises ClassCastException,
            // which the catch turns into null.
            ArrayList<String> infos = (ArrayList<String>) ois.readObject();
            // If the file holds a null list, an empty AccessSheet with no fields set is returned
            // instead of null.
            if (infos!=null){
                accessSheet.setFilename(filename);
                accessSheet.setAccesType(accessType);
                accessSheet.setAccessMode(CDVIUserAccessMode.valueOf(infos.get(0)));
                accessSheet.setFirstname(infos.get(1));
                accessSheet.setLastname(infos.get(2));
                accessSheet.setEmail(infos.get(3));
                accessSheet.setTelephone(infos.get(4));
                accessSheet.setAddress(infos.get(5));
                accessSheet.setPostCode(infos.get(6));
                accessSheet.setCity(infos.get(7));
                accessSheet.setFloor(infos.get(8));
                accessSheet.setCodeName1(infos.get(9));
                accessSheet.setCodeName2(infos.get(10));
                accessSheet.setCodeName3(infos.get(11));
                accessSheet.setCode1(infos.get(12));
                accessSheet.setCode2(infos.get(13));
                accessSheet.setCode3(infos.get(14));
                accessSheet.setShareType(CDVIUserShareType.valueOf(infos.get(15)));
                accessSheet.setFavorite(infos.get(16).equals("1"));
                accessSheet.setUniqueFileId(infos.get(17));
                accessSheet.setBoxId(infos.get(18));
                accessSheet.setNbTerms(Integer.parseInt(infos.get(19)));
                // Files that hold only entries 0 to 19 return here without the sharing fields and
                // without the default door names applied below. For example, a 20-entry list stops
                // after reading index 19.
                if (infos.size()<21) {
                    ois.close();
                    return accessSheet;
                }
                //infos for contact sharing
                accessSheet.setShareStartDate(infos.get(20));
                accessSheet.setShareEndDate(infos.get(21));
                accessSheet.setShareStartTime(infos.get(22));
                accessSheet.setShareEndTime(infos.get(23));
                accessSheet.setShareMon(infos.get(24).equals("1"));
                accessSheet.setShareTues(infos.get(25).equals("1"));
                accessSheet.setShareWed(infos.get(26).equals("1"));
                accessSheet.setShareThu(infos.get(27).equals("1"));
                accessSheet.setShareFri(infos.get(28).equals("1"));
                accessSheet.setShareSat(infos.get(29).equals("1"));
                accessSheet.setShareSun(infos.get(30).equals("1"));
                accessSheet.setShareLimit(Integer.parseInt(infos.get(31)));
                // Country and time zone are optional: a 32-entry list leaves both unset, and a
                // 33-entry list sets only the country.
                if (infos.size()>32) accessSheet.setCountry(infos.get(32));
                if (infos.size()>33) accessSheet.setTimezone(infos.get(33));
                // An empty door name is replaced by a localized default for display; the
                // replacement stays in memory and reaches the file only if the sheet is saved
                // again.
                if (accessSheet.getCodeName1().length()==0) accessSheet.setCodeName1(mContext.getResources().getString(R.string.door_1));
                if (accessSheet.getCodeName2().length()==0) accessSheet.setCodeName2(mContext.getResources().getString(R.string.door_2));
                if (accessSheet.getCodeName3().length()==0) accessSheet.setCodeName3(mContext.getResources().getString(R.string.door_3));
            }
            ois.close();
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            accessSheet = null;
        }
        return accessSheet;
    }

    /**
     * Builds a light list of sheets for one access type. Each entry starts from the names parsed
     * out of its file name and is then overlaid with a subset of the stored fields. A missing or
     * unlistable directory gives an empty list, but an exception on any single file makes the
     * whole result null.
     */
    public ArrayList<AccessSheet> getContactList(CDVIUserAccessType accessType){
        ArrayList<AccessSheet> list = new ArrayList<>();
        String targetPath = getFullAccessPath(accessType);
        File file = new File(targetPath);
        String[] files = file.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                // Accepts regular files ending in "cdvi", which excludes the ".png" pictures kept
                // in the same directory and any subdirectory.
                return new File(file, s).isFile()&&s.endsWith("cdvi");
            }
        });
        // File.list returns null when the path is not a readable directory.
        if (files==null) return list;
        Log.v(LOG_TAG, Arrays.toString(files));
        try {
            for (int i=0;i<files.length;i++){
                String filePath = targetPath+"/"+files[i];
                if (secureDebug) Log.v(LOG_TAG,"loading "+filePath);
                if ( new File(filePath).exists() ){
                    // decodedFileName returns null unless the name splits into exactly four
                    // dot-separated parts; such files are skipped without error.
                    AccessSheet accessSheet = decodedFileName(files[i]);
                    if (accessSheet!=null){
                        accessSheet.setAccesType(accessType);
                        FileInputStream inStream = new FileInputStream(filePath);
                        ObjectInputStream ois = new ObjectInputStream(inStream);
                        ArrayList<String> infos = (ArrayList<String>) ois.readObject();
                        // Index 18 is the highest index read unconditionally, so shorter lists
                        // leave the sheet with only the names taken from the file name, and it is
                        // still added.
                        if (infos!=null && infos.size()>18){
                            accessSheet.setAccessMode(CDVIUserAccessMode.valueOf(infos.get(0)));
                            accessSheet.setFirstname(infos.get(1));
                            accessSheet.setLastname(infos.get(2));
                            accessSheet.setCode1(infos.get(12));
                            accessSheet.setCode2(infos.get(13));
                            accessSheet.setCode3(infos.get(14));
                            accessSheet.setBoxId(infos.get(18));
                            accessSheet.setAddress(infos.get(5));
                            accessSheet.setCity(infos.get(7));
                            accessSheet.setPostCode(infos.get(6));
                            // Country sits at index 32 and exists only in files written with 33 or
                            // more entries.
                            if (infos.size()>32) accessSheet.setCountry(infos.get(32));
                            accessSheet.setShareType(CDVIUserShareType.valueOf(infos.get(15)));
                        }
                        // Each stream is closed before the next file is opened; an exception
                        // before this point exits through the catch.
                        ois.close();
                        list.add(accessSheet);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            return null;
        }
        return  list;
    }
    //-----------------------------------------------------
    public ArrayList<AccessSheet> getFullContactList(){
        // Lists personal sheets followed by partner sheets, each with the name, address and floor
        // fields plus its file name and access type, for address-style displays. Any exception
        // returns null for the whole list.
        ArrayList<AccessSheet> list = new ArrayList<>();
        try {
            String targetPath = getFullAccessPath(CDVIUserPersonal);
            File file = new File(targetPath);
            String[] files = file.list(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    return new File(file, s).isFile() && s.endsWith("cdvi");
                }
            });
            // The contacts pass below sits inside this branch, so it runs only when the personal
            // directory could be listed.
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    String filePath = targetPath + "/" + files[i];
                    if (secureDebug) Log.v(LOG_TAG, "loading " + filePath);
                    if (new File(filePath).exists()) {
                        AccessSheet accessSheet = decodedFileName(files[i]);
                        if (accessSheet != null) {
                            accessSheet.setAccesType(CDVIUserPersonal);
                            // The file name is stored so a later getContact, delete or picture
                            // call can find this exact file.
                            accessSheet.setFilename(files[i]);
                            FileInputStream inStream = new FileInputStream(filePath);
                            ObjectInputStream ois = new ObjectInputStream(inStream);
                            ArrayList<String> infos = (ArrayList<String>) ois.readObject();
                            // No size check is made here: a stored list shorter than 9 entries
                            // throws, and the outer catch returns null for the whole list.
                            if (infos != null) {
                                accessSheet.setFirstname(infos.get(1));
                                accessSheet.setLastname(infos.get(2));
                                accessSheet.setAddress(infos.get(5));
                                accessSheet.setPostCode(infos.get(6));
                                accessSheet.setCity(infos.get(7));
                                accessSheet.setFloor(infos.get(8));
                                if (infos.size() > 32) accessSheet.setCountry(infos.get(32));
                            }
                            ois.close();
                            list.add(accessSheet);
                        }
                    }
                }
                // Second pass over the partner directory; results are appended after all personal
                // entries.
                targetPath = getFullAccessPath(CDVIUserContact);
                File contactDir = new File(targetPath);
                files = contactDir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String s) {
                        return new File(file, s).isFile() && s.endsWith("cdvi");
                    }
                });
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        String filePath = targetPath + "/" + files[i];
                        if (secureDebug) Log.v(LOG_TAG, "loading " + filePath);
                        if (new File(filePath).exists()) {
                            AccessSheet accessSheet = decodedFileName(files[i]);
                            if (accessSheet != null) {
                                accessSheet.setAccesType(CDVIUserContact);
                                accessSheet.setFilename(files[i]);
                                FileInputStream inStream = new FileInputStream(filePath);
                                ObjectInputStream ois = new ObjectInputStream(inStream);
                                ArrayList<String> infos = (ArrayList<String>) ois.readObject();
                                if (infos != null) {
                                    accessSheet.setFirstname(infos.get(1));
                                    accessSheet.setLastname(infos.get(2));
                                    accessSheet.setAddress(infos.get(5));
                                    accessSheet.setPostCode(infos.get(6));
                                    accessSheet.setCity(infos.get(7));
                                    accessSheet.setFloor(infos.get(8));
                                    if (infos.size() > 32) accessSheet.setCountry(infos.get(32));
                                }
                                ois.close();
                                list.add(accessSheet);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            return null;
        }
        return  list;
    }

    /**
     * Lists the partner sheets whose favorite flag is set. Every file is opened and read, and only
     * those with "1" at index 16 are filled in and added. Returns an empty list when the directory
     * cannot be listed and null on any exception.
     */
    public ArrayList<AccessSheet> getFavoriteList(){
        ArrayList<AccessSheet> list = new ArrayList<>();
        String targetPath = getFullAccessPath(CDVIUserContact);
        File file = new File(targetPath);
        String[] files = file.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return new File(file, s).isFile()&&s.endsWith("cdvi");
            }
        });
        if (files==null) return list;
        Log.v(LOG_TAG, Arrays.toString(files));
        try {
            for (int i=0;i<files.length;i++){
                String filePath = targetPath+"/"+files[i];
                if (secureDebug) Log.v(LOG_TAG,"loading "+filePath);
                if ( new File(filePath).exists() ){
                    AccessSheet accessSheet = decodedFileName(files[i]);
                    if (accessSheet!=null){
                        accessSheet.setAccesType(CDVIUserContact);
                        FileInputStream inStream = new FileInputStream(filePath);
                        ObjectInputStream ois = new ObjectInputStream(inStream);
                        ArrayList<String> infos = (ArrayList<String>) ois.readObject();
                        if (infos!=null){
                            // Index 16 holds the favorite flag as "1" or "0", as written by
                            // saveContact and setFavorite.
                            if (infos.get(16).equals("1")){
                                accessSheet.setFavorite(true);
                                accessSheet.setAccessMode(CDVIUserAccessMode.valueOf(infos.get(0)));
                                accessSheet.setFirstname(infos.get(1));
                                accessSheet.setLastname(infos.get(2));
                                accessSheet.setAddress(infos.get(5));
                                accessSheet.setPostCode(infos.get(6));
                                accessSheet.setCity(infos.get(7));
                                if (infos.size()>32) accessSheet.setCountry(infos.get(32));
                                accessSheet.setShareType(CDVIUserShareType.valueOf(infos.get(15)));
                                accessSheet.setCode1(infos.get(12));
                                accessSheet.setCode2(infos.get(13));
                                accessSheet.setCode3(infos.get(14));
                                list.add(accessSheet);
                            }
                        }
                        // The stream is closed for favorites and non-favorites alike before the
                        // next file is read.
                        ois.close();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            return null;
        }
        return  list;
    }

    //-----------------------------------------------------
    public Bitmap getContactPicture(String filename,CDVIUserAccessType accessType){
        // Returns the sheet's picture or null. The picture path replaces ".cdvi" with ".png" in
        // the record name, so "Last.First.123.cdvi" maps to "Last.First.123.png" in the same
        // directory. BitmapFactory.decodeFile also returns null when the file cannot be decoded.
        Bitmap userBitmap=null;
        String filePath = getFullAccessPath(accessType)+"/"+filename.replace(".cdvi",".png");
        try {
            if ( new File(filePath).exists() ){
                File image = new File(filePath);
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                userBitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), bmOptions);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            return null;
        }
        return userBitmap;
    }

    public boolean saveContactPicture(String filename, Bitmap bitmap, CDVIUserAccessType accessType){
        // Writes the picture only when the record file with this name already exists, so the
        // record must be saved first, as importShareFile does. Returns false when the record is
        // missing or the write fails.
        boolean saved=false;
        String targetPath = getFullAccessPath(accessType)+"/"+filename;
        if ( new File(targetPath).exists() ) {
            targetPath = getFullAccessPath(accessType) + "/" + filename.replace(".cdvi", ".png");
            FileOutputStream out = null;
            try {
                // Removes an older picture before writing the new one under the same derived name.
                if ( new File(targetPath).exists() ) new File(targetPath).delete();
                out = new FileOutputStream(targetPath);
                // PNG is lossless, so the quality argument of 100 has no effect on the stored
                // image.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                Log.v(LOG_TAG, targetPath + " file saved");
                saved = true;
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage());
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }
        return saved;
    }

    /**
     * Removes the ".png" that belongs to the record name. Returns true when the picture is absent
     * or the delete call completes, and false only when an exception is thrown.
     */
    public boolean deleteContactPicture(String filename,CDVIUserAccessType accessType){
        String filePath = getFullAccessPath(accessType)+"/"+filename.replace(".cdvi",".png");
        try {
            if ( new File(filePath).exists() ){
                new File(filePath).delete();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            return false;
        }
        return true;
    }

    //-----------------------------------------------------
    public Document getDocument(String filename){
        // Reads a document record in saveDocument's order. The file name on the result is the
        // argument. Returns null when the file is absent or on any read or enum error.
        Document document = new Document();
        String targetPath = getFullDocumentPath()+"/"+filename;
        if ( !(new File(targetPath).exists()) ) return null;
        try {
            FileInputStream inStream = new FileInputStream(targetPath);
            ObjectInputStream ois = new ObjectInputStream(inStream);
            ArrayList<String> infos = (ArrayList<String>) ois.readObject();
            if (infos!=null){
                document.setFilename(filename);
                document.setUniqueFileId(infos.get(0));
                document.setDocumentType(CDVIUserDocumentType.valueOf(infos.get(1)));
                document.setLabel(infos.get(2));
                document.setNumber(infos.get(3));
                document.setValidityDate(infos.get(4));
                document.setDeliveryDate(infos.get(5));
                document.setAuthority(infos.get(6));
                document.setComment(infos.get(7));
            }
            ois.close();
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            document = null;
        }
        return document;
    }

    /**
     * Returns the file name used, or null for a null document or a write error. A document that
     * already has a file name overwrites that file.
     */
    public String saveDocument(Document document){
        if (document==null) return null;
        String filename;
        if (document.getFilename()!=null && document.getFilename().length()>0){
            filename=document.getFilename();
        } else {
            // A new document's name is "label.TYPE.millis.cdvi", which decodedFileName2Document
            // splits back into label and type for lists.
            filename = encodedFileName(document);
        }
        String targetPath = getFullDocumentPath()+"/"+filename;
        try {
            if ( new File(targetPath).exists() ) new File(targetPath).delete();
            ArrayList<String> outArray = new ArrayList<String>();
            // The unique ID comes first; fileIdExists compares index 0 for documents, notes and
            // media alike.
            outArray.add(document.getUniqueFileId());           //0
            outArray.add(document.getDocumentType().toString());//1
            outArray.add(document.getLabel());                  //2
            outArray.add(document.getNumber());                 //3
            // On disk the validity date comes before the delivery date, while the export array
            // puts the delivery date first; each side maps its own indices.
            outArray.add(document.getValidityDate());           //4
            outArray.add(document.getDeliveryDate());           //5
            outArray.add(document.getAuthority());              //6
            outArray.add(document.getComment());                //7
            FileOutputStream fout = new FileOutputStream (targetPath);
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(outArray);
            if (secureDebug) Log.v(LOG_TAG,targetPath+" file saved");
            oos.flush();
            oos.close();
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            filename = null;
        }
        return filename;
    }

    /**
     * Lists documents with type and file name taken from the name, and label taken from the file.
     * The stored label replaces the one decoded from the name because escaping is lossy: a label
     * "A_B" is kept as "A_B" in the name, decodes to "A B", and index 2 restores "A_B". Returns
     * null on any exception.
     */
    public ArrayList<Document> getDocumentList(){
        ArrayList<Document> list = new ArrayList<>();
        String targetPath = getFullDocumentPath();
        File file = new File(targetPath);
        String[] files = file.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return new File(file, s).isFile()&&s.endsWith("cdvi");
            }
        });
        if (files==null) return list;
        Log.v(LOG_TAG, Arrays.toString(files));
        try {
            for (int i=0;i<files.length;i++){
                String filePath = targetPath+"/"+files[i];
                if (secureDebug) Log.v(LOG_TAG,"loading "+filePath);
                if ( new File(filePath).exists() ){
                    // decodedFileName2Document calls valueOf on the type part of the name, so an
                    // unknown type name throws and the whole list becomes null.
                    Document document = decodedFileName2Document(files[i]);
                    if (document!=null){
                        FileInputStream inStream = new FileInputStream(filePath);
                        ObjectInputStream ois = new ObjectInputStream(inStream);
                        ArrayList<String> infos = (ArrayList<String>) ois.readObject();
                        if (infos!=null){
                            document.setLabel(infos.get(2));
                        }
                        ois.close();
                        list.add(document);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            return null;
        }
        return  list;
    }

    public boolean deleteDocument(Document document){
        // Returns true when the record file is absent or was deleted, and false when the delete
        // fails or throws. The recto and verso pictures are left in place; deleteDocumentPicture
        // removes those separately.
        if (document==null) return false;
        String filename;
        if (document.getFilename()!=null && document.getFilename().length()>0){
            filename=document.getFilename();
        } else {
            filename = encodedFileName(document);
        }
        String targetPath = getFullDocumentPath()+"/"+filename;
        try {
            if ( new File(targetPath).exists()){
                return new File(targetPath).delete();
            } else return true;
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
        }
        return false;
    }

    /**
     * Stores one side of a document's picture, resized by Utils.getResizedBitmap and written as
     * PNG. It only writes when the record file exists, so the document must be saved first.
     */
    public boolean saveDocumentPicture(String filename, Bitmap bitmap, CDVIUserDocumentType documentType, boolean isRecto){
        boolean saved=false;
        String targetPath = getFullDocumentPath()+"/"+filename;
        if ( new File(targetPath).exists() ) {
            // isRecto picks the suffix: "name.cdvi" becomes "name.recto.png" or "name.verso.png";
            // getDocumentPicture and exportDocument build the same paths.
            if (isRecto) targetPath = getFullDocumentPath() + "/" + filename.replace(".cdvi",".recto.png");
            else targetPath = getFullDocumentPath() + "/" + filename.replace(".cdvi",".verso.png");
            FileOutputStream out = null;
            try {
                if ( new File(targetPath).exists() ) new File(targetPath).delete();
                out = new FileOutputStream(targetPath);
                Utils.getResizedBitmap(bitmap).compress(Bitmap.CompressFormat.PNG, 100, out);
                Log.v(LOG_TAG, targetPath + " file saved");
                saved = true;
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage());
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }
        return saved;
    }

    /**
     * Removes one side's picture under the same derived name. Returns true when the picture is
     * absent or the delete call completes, and false only when an exception is thrown.
     */
    public boolean deleteDocumentPicture(String filename, CDVIUserDocumentType documentType, boolean isRecto){
        String filePath;
        if (isRecto) filePath = getFullDocumentPath()+"/"+filename.replace(".cdvi",".recto.png");
        else         filePath = getFullDocumentPath()+"/"+filename.replace(".cdvi",".verso.png");
        try {
            if ( new File(filePath).exists() ){
                new File(filePath).delete();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Loads one side's picture, or null when the file is missing, cannot be decoded or an
     * exception occurs.
     */
    public Bitmap getDocumentPicture(String filename,CDVIUserDocumentType documentType, boolean isRecto){
        Bitmap userBitmap=null;
        String filePath;
        if (isRecto) filePath = getFullDocumentPath()+"/"+filename.replace(".cdvi",".recto.png");
        else         filePath = getFullDocumentPath()+"/"+filename.replace(".cdvi",".verso.png");
        try {
            File image = new File(filePath);
            if ( image.exists() ){
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                userBitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), bmOptions);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            return null;
        }
        return userBitmap;
    }


    //-----------------------------------------------------
    public Note getNote(String filename){
        // Reads a note in saveNote's order: unique ID, title, data, password, comment. Returns
        // null when the file is absent or reading fails.
        Note note = new Note();
        String targetPath = getFullNotePath()+"/"+filename;
        if ( !(new File(targetPath).exists()) ) return null;
        try {
            FileInputStream inStream = new FileInputStream(targetPath);
            ObjectInputStream ois = new ObjectInputStream(inStream);
            ArrayList<String> infos = (ArrayList<String>) ois.readObject();
            if (infos!=null){
                note.setFilename(filename);
                note.setUniqueFileId(infos.get(0));
                note.setTitle(infos.get(1));
                note.setData(infos.get(2));
                note.setPassword(infos.get(3));
                note.setComment(infos.get(4));
            }
            ois.close();
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            note = null;
        }
        return note;
    }

    public String saveNote(Note note){
        // Returns the file name used, or null for a null note or a write error. An existing file
        // name is reused so edits overwrite the same file.
        if (note==null) return null;
        String filename;
        if (note.getFilename()!=null && note.getFilename().length()>0){
            filename=note.getFilename();
        } else {
            // New note names have three parts, "title.millis.cdvi", which is the count
            // decodedFileName2Note checks for.
            filename = encodedFileName(note);
        }
        String targetPath = getFullNotePath()+"/"+filename;
        try {
            if ( new File(targetPath).exists() ) new File(targetPath).delete();
            ArrayList<String> outArray= new ArrayList<String>();
            // Index 0 must stay the unique ID, because fileIdExists compares it when a note is
            // imported.
            outArray.add(note.getUniqueFileId());//0
            outArray.add(note.getTitle());       //1
            outArray.add(note.getData());        //2
            outArray.add(note.getPassword());    //3
            outArray.add(note.getComment());     //4
            FileOutputStream fout = new FileOutputStream (targetPath);
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(outArray);
            if (secureDebug) Log.v(LOG_TAG,targetPath+" file saved");
            oos.flush();
            oos.close();
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            filename = null;
        }

        return filename;
    }

    /**
     * Lists notes with the file name from the directory and the title from index 1 of each file,
     * which undoes the lossy escaping in the name. Names that do not split into three parts are
     * skipped, and any exception returns null.
     */
    public ArrayList<Note> getNoteList(){
        ArrayList<Note> list = new ArrayList<>();
        String targetPath = getFullNotePath();
        File file = new File(targetPath);
        String[] files = file.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return new File(file, s).isFile()&&s.endsWith("cdvi");
            }
        });
        if (files==null) return list;
        Log.v(LOG_TAG, Arrays.toString(files));
        try {
            for (int i=0;i<files.length;i++){
                String filePath = targetPath+"/"+files[i];
                if (secureDebug) Log.v(LOG_TAG,"loading "+filePath);
                if ( new File(filePath).exists() ){
                    Note note = decodedFileName2Note(files[i]);
                    if (note!=null){
                        FileInputStream inStream = new FileInputStream(filePath);
                        ObjectInputStream ois = new ObjectInputStream(inStream);
                        ArrayList<String> infos = (ArrayList<String>) ois.readObject();
                        if (infos!=null){
                            note.setTitle(infos.get(1));
                        }
                        ois.close();
                        list.add(note);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            return null;
        }
        return  list;
    }

    public boolean deleteNote(Note note){
        // Returns true when the note file is absent or was deleted, and false when the delete
        // fails or throws.
        if (note==null) return false;
        String filename;
        if (note.getFilename()!=null && note.getFilename().length()>0){
            filename=note.getFilename();
        } else {
            filename = encodedFileName(note);
        }
        String targetPath = getFullNotePath()+"/"+filename;
        try {
            if ( new File(targetPath).exists()){
                return new File(targetPath).delete();
            } else return true;
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
        }
        return false;
    }

    //-----------------------------------------------------
    public Media getMedia(String filename){
        // Reads a media record in saveMedia's order: unique ID, media type, label, comment.
        // Returns null when the file is absent or on any read or enum error.
        Media media = new Media();
        String targetPath = getFullMediaPath()+"/"+filename;
        if ( !(new File(targetPath).exists()) ) return null;
        try {
            FileInputStream inStream = new FileInputStream(targetPath);
            ObjectInputStream ois = new ObjectInputStream(inStream);
            ArrayList<String> infos = (ArrayList<String>) ois.readObject();
            if (infos!=null){
                media.setFilename(filename);
                media.setUniqueFileId(infos.get(0));
                media.setMediaType(CDVIUserMediaType.valueOf(infos.get(1)));
                media.setLabel(infos.get(2));
                media.setComment(infos.get(3));
            }
            ois.close();
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            media = null;
        }
        return media;
    }

    public String saveMedia(Media media){
        // Returns the file name used, or null for a null media or a write error. New names have
        // the form "label.TYPE.millis.cdvi".
        if (media==null) return null;
        String filename;
        if (media.getFilename()!=null && media.getFilename().length()>0){
            filename=media.getFilename();
        } else {
            filename = encodedFileName(media);
        }
        String targetPath = getFullMediaPath()+"/"+filename;
        try {
            if ( new File(targetPath).exists() ) new File(targetPath).delete();
            ArrayList<String> outArray = new ArrayList<String>();
            // The unique ID sits at index 0 so the duplicate check on import can find it in the
            // same place as for documents and notes.
            outArray.add(media.getUniqueFileId());          //0
            outArray.add(media.getMediaType().toString());  //1
            outArray.add(media.getLabel());                 //2
            outArray.add(media.getComment());               //3
            FileOutputStream fout = new FileOutputStream (targetPath);
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(outArray);
            if (secureDebug) Log.v(LOG_TAG,targetPath+" file saved");
            oos.flush();
            oos.close();
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            filename = null;
        }
        return filename;
    }

    /**
     * Lists media with type and file name decoded from the name and the label read from index 2.
     * An unknown type name in any file name throws inside decodedFileName2Media and makes the
     * whole result null.
     */
    public ArrayList<Media> getMediaList(){
        ArrayList<Media> list = new ArrayList<>();
        String targetPath = getFullMediaPath();
        File file = new File(targetPath);
        String[] files = file.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return new File(file, s).isFile()&&s.endsWith("cdvi");
            }
        });
        if (files==null) return list;
        Log.v(LOG_TAG, Arrays.toString(files));
        try {
            for (int i=0;i<files.length;i++){
                String filePath = targetPath+"/"+files[i];
                if (secureDebug) Log.v(LOG_TAG,"loading "+filePath);
                if ( new File(filePath).exists() ){
                    Media media = decodedFileName2Media(files[i]);
                    if (media!=null){
                        FileInputStream inStream = new FileInputStream(filePath);
                        ObjectInputStream ois = new ObjectInputStream(inStream);
                        ArrayList<String> infos = (ArrayList<String>) ois.readObject();
                        if (infos!=null){
                            media.setLabel(infos.get(2));
                        }
                        ois.close();
                        list.add(media);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            return null;
        }
        return  list;
    }

    public boolean deleteMedia(Media media){
        // Returns true when the media file is absent or was deleted, and false when the delete
        // fails or throws. The picture beside it is removed separately by deleteMediaPicture.
        if (media==null) return false;
        String filename;
        if (media.getFilename()!=null && media.getFilename().length()>0){
            filename=media.getFilename();
        } else {
            filename = encodedFileName(media);
        }
        String targetPath = getFullMediaPath()+"/"+filename;
        try {
            if ( new File(targetPath).exists()){
                return new File(targetPath).delete();
            } else return true;
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
        }
        return false;
    }

    /**
     * Writes the media picture as "name.png" only when the record file exists, so saveMedia must
     * run first. Returns false when the record is missing or the write fails.
     */
    public boolean saveMediaPicture(String filename, Bitmap bitmap, CDVIUserMediaType mediaType){
        boolean saved=false;
        String targetPath = getFullMediaPath()+"/"+filename;
        if ( new File(targetPath).exists() ) {
            targetPath = getFullMediaPath() + "/" + filename.replace(".cdvi",".png");
            FileOutputStream out = null;
            try {
                if ( new File(targetPath).exists() ) new File(targetPath).delete();
                out = new FileOutputStream(targetPath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                Log.v(LOG_TAG, targetPath + " file saved");
                saved = true;
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage());
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }
        return saved;
    }

    /**
     * Removes the media picture. Returns true when it is absent or the delete call completes, and
     * false only when an exception is thrown.
     */
    public boolean deleteMediaPicture(String filename, CDVIUserMediaType mediaType){
        String filePath = getFullMediaPath()+"/"+filename.replace(".cdvi",".png");
        try {
            if ( new File(filePath).exists() ){
                new File(filePath).delete();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Loads the media picture, or null when it is missing, cannot be decoded or an exception
     * occurs.
     */
    public Bitmap getMediaPicture(String filename, CDVIUserMediaType mediaType){
        Bitmap userBitmap=null;
        String filePath = getFullMediaPath()+"/"+filename.replace(".cdvi",".png");
        try {
            File image = new File(filePath);
            if ( image.exists() ){
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                userBitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), bmOptions);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            return null;
        }
        return userBitmap;
    }
    //-----------------------------------------------------

    public CDVIUSerImportResult importShareFile(){
        // Imports one shared package from the private "temp" folder. The folder must hold exactly
        // one ".cdvi" zip, which is unpacked in place, decrypted, parsed as a JSON array and
        // stored as a new personal sheet, partner sheet, document, note or media. The result is
        // missing, incomptatible, existing, saveerror or ok.
        String importFilePath = getFullTempPath();
        if (!(new File(importFilePath).exists())) return missing;
        //----------------------------------------------------------
        // recuperer le nom du fichier CDVI
        String[] files = new File(importFilePath).list(new FilenameFilter() {
            public boolean accept(File file, String s) {
                // getFileExtension returns the text after the last dot, so "pack.cdvi" matches but
                // a bare "cdvi" with no dot does not.
                return new File(file, s).isFile() && getFileExtension(s).equals("cdvi");
            }
        });
        // No package gives missing; more than one gives incomptatible, because the method imports
        // a single package per call.
        if (files.length==0) return missing;
        if (files.length>1)  return incomptatible;
        String filename2import = files[0];
        //----------------------------------------------------------
        String fullimportsrc = importFilePath+"/"+filename2import;
        // decompresser le fichier dans le dossier temporaire
        try {
            FileInputStream fin = new FileInputStream(fullimportsrc);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                if (secureDebug) Log.v("Decompress", "Unzipping " + ze.getName());
                // Entry names are cut to their last path segment, so "a/b/contact.cdvi" is written
                // as "contact.cdvi" directly in the temp folder. Two entries with the same final
                // name overwrite each other.
                String zippedFilename = ze.getName();
                // only the last path segment is kept
                if (zippedFilename.indexOf("/") != -1) {
                    String[] pathParts = zippedFilename.split("/");
                    zippedFilename = pathParts[pathParts.length - 1];
                }
                if (!ze.isDirectory()) {
                    if (secureDebug) Log.v("Decompress", "write to " + getFullTempPath() + "/" + zippedFilename);
                    FileOutputStream fout = new FileOutputStream(getFullTempPath()  + "/" + zippedFilename);
                    // ZipInputStream.read returns -1 at the end of the current entry, so this
                    // byte-by-byte loop copies one entry per file.
                    for (int c = zin.read(); c != -1; c = zin.read()) {
                        fout.write(c);
                    }

                    // The entry is closed before the loop asks for the next one; the output stream
                    // is closed afterwards.
                    zin.closeEntry();
                    fout.close();
                }
            }
            // After unpacking, the package file is deleted so that the next listing sees only the
            // extracted payload.
            zin.close();
            // supprimer le fichier CDVI
            new File(fullimportsrc).delete();
            //----------------------------------------------------------
            files = new File(importFilePath).list(new FilenameFilter() {
                public boolean accept(File file, String s) {
                    // Names starting with "." are ignored, which keeps hidden files out of the
                    // count. Exactly one payload must remain, or the import is incomptatible.
                    return new File(file, s).isFile() && getFileExtension(s).equals("cdvi") && !s.substring(0,1).equals(".");
                }
            });
            if (files.length!=1) return incomptatible;

            // PNG files extracted alongside the payload; the personal and partner branches use the
            // first one found.
            String[] pictures = new File(importFilePath).list(new FilenameFilter() {
                public boolean accept(File file, String s) {
                    return new File(file, s).isFile() && getFileExtension(s).equals("png");
                }
            });

            String cryptedFilePath = importFilePath+"/"+files[0];
            FileInputStream cryptedIn = new FileInputStream(cryptedFilePath);
            // available() is taken as the full file size and the payload is read in one call; the
            // content is Base64 text produced by encryptedFileString.
            int size = cryptedIn.available();
            byte[] cryptedContent = new byte[size];
            cryptedIn.read(cryptedContent);
            cryptedIn.close();
            // decryptContentString returns null on any Base64, key or padding failure, and the
            // import then reports incomptatible.
            String content = decryptContentString(new String(cryptedContent));
            if (content==null) return incomptatible;
            // lire le contenu du fichier CDVI
            JSONArray jarray = new JSONArray(content);
            //              0: fileType (2:perso | 3:contact | 4:document/note/media)
            //              1: 1    -> version du fichier
            //              2: xx   -> ID unique
            int fileType = jarray.getInt(0);
            if (secureDebug) Log.i(LOG_TAG,"FileType is "+fileType);
            // Personal-sheet packages use their own layout, different from the partner export: 3
            // and 4 are first and last name, 5 to 10 are door name and code pairs, 11 to 18 are
            // address to box ID, and 20 is the terms count. Only version 1 is accepted.
            if (fileType==Constants.IMPORT_FILE_TYPE_INSTALL_USER){
                if (secureDebug) Log.i(LOG_TAG,"File version is "+jarray.getInt(1));
                if (jarray.getInt(1)!=1){
                    return incomptatible;
                }
                String uniqueFileId = jarray.getString(2);
                // verifier qu'il n'existe pas deja un fichier avec le meme ID unique
                if (fileIdExists(jarray.getString(2),fileType)) return existing;
                AccessSheet accesssheet = new AccessSheet();
                accesssheet.setAccesType(CDVIUserPersonal);
                accesssheet.setFirstname(jarray.getString(3));
                accesssheet.setLastname(jarray.getString(4));
                accesssheet.setCodeName1(jarray.getString(5));
                accesssheet.setCode1(jarray.getString(6));
                accesssheet.setCodeName2(jarray.getString(7));
                accesssheet.setCode2(jarray.getString(8));
                accesssheet.setCodeName3(jarray.getString(9));
                accesssheet.setCode3(jarray.getString(10));
                accesssheet.setAddress(jarray.getString(11));
                accesssheet.setPostCode(jarray.getString(12));
                accesssheet.setCity(jarray.getString(13));
                accesssheet.setCountry(jarray.getString(14));
                accesssheet.setFloor(jarray.getString(15));
                accesssheet.setTelephone(jarray.getString(16));
                accesssheet.setEmail(jarray.getString(17));
                accesssheet.setBoxId(jarray.getString(18));
                accesssheet.setNbTerms(jarray.getInt(20));
                // Imported personal sheets are always stored with the connected access mode and
                // the unique ID from the package.
                accesssheet.setAccessMode(CDVIUserConnected);
                accesssheet.setUniqueFileId(uniqueFileId);
                // saveContact picks a new timestamped file name. With no picture in the package,
                // control falls through to the final return ok; with one, the result depends on
                // saveContactPicture.
                String filename = saveContact(accesssheet);
                if (filename!=null){
                    if (pictures.length>0){
                        String picturePath = importFilePath+"/"+pictures[0];
                        if ( new File(picturePath).exists() ){
                            File image = new File(picturePath);
                            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                            // decodeFile gives null for an unreadable image; saveContactPicture
                            // then fails inside its own catch and the import reports saveerror,
                            // although the sheet itself is already stored.
                            Bitmap userBitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), bmOptions);
                            if (saveContactPicture(filename, userBitmap, CDVIUserPersonal)) return ok;
                            else return saveerror;
                        }
                    }
                } else return saveerror;
            } else if (fileType==Constants.IMPORT_FILE_TYPE_USER_CONTACT){
                // The version must equal Constants.EXPORT_CONTACT_FILE_VERSION. exportContact
                // writes every value as a string, and org.json's getInt converts numeric strings,
                // so "1" reads as 1.
                if (secureDebug) Log.i(LOG_TAG,"File version is "+jarray.getInt(1));
                if (jarray.getInt(1)!=Constants.EXPORT_CONTACT_FILE_VERSION){
                    return incomptatible;
                }
                // verifier qu'il n'existe pas deja un fichier avec le meme ID unique
                if (fileIdExists(jarray.getString(2),fileType)) return existing;
                /*
                              0: 3    -> fileType
                              1: 1    -> version du fichier
                              2: xx   -> ID unique
                              3: AccessMode
                              4: UserFirstname
                              5: UserLastname
                              6: UserEmail
                              7: UserPhone
                              8: Address
                              9: Postcode
                             10: City
                             11: Floor
                             12: DoorName1
                             13: DoorName2
                             14: DoorName3
                             15: UserCode1
                             16: UserCode2
                             17: UserCode3
                             18: codeShareMode
                             19: box id
                             20: terms accepted
                             21: sharedate
                             22: sharedate
                             23: sharetime
                             24: sharetime
                             25: sharemon
                             26: sharetues
                             27: sharewed
                             28: sharethu
                             29: sharefri
                             30: sharesat
                             31: sharesun
                             32: maximum codes sharing
                             33: partner countryCode
                             34: partner timeZone

                 */
                AccessSheet accesssheet = new AccessSheet();
                // Field positions follow the layout listed above, which exportContact writes. The
                // share dates arrive as dd/MM/yyyy strings and are stored exactly as received.
                accesssheet.setAccesType(CDVIUserContact);
                accesssheet.setUniqueFileId(jarray.getString(2));
                accesssheet.setAccessMode(CDVIUserAccessMode.valueOf(jarray.getString(3)));
                accesssheet.setFirstname(jarray.getString(4));
                accesssheet.setLastname(jarray.getString(5));
                accesssheet.setEmail(jarray.getString(6));
                accesssheet.setTelephone(jarray.getString(7));
                accesssheet.setAddress(jarray.getString(8));
                accesssheet.setPostCode(jarray.getString(9));
                accesssheet.setCity(jarray.getString(10));
                accesssheet.setFloor(jarray.getString(11));
                accesssheet.setCodeName1(jarray.getString(12));
                accesssheet.setCodeName2(jarray.getString(13));
                accesssheet.setCodeName3(jarray.getString(14));
                accesssheet.setCode1(jarray.getString(15));
                accesssheet.setCode2(jarray.getString(16));
                accesssheet.setCode3(jarray.getString(17));
                accesssheet.setShareType(CDVIUserShareType.valueOf(jarray.getString(18)));
                accesssheet.setBoxId(jarray.getString(19));
                accesssheet.setNbTerms(jarray.getInt(20));
                accesssheet.setShareStartDate(jarray.getString(21));
                accesssheet.setShareEndDate(jarray.getString(22));
                accesssheet.setShareStartTime(jarray.getString(23));
                accesssheet.setShareEndTime(jarray.getString(24));
                // Day flags come in as "1" or "0" strings; getInt converts them and only 1 sets
                // the day.
                accesssheet.setShareMon(jarray.getInt(25) == 1);
                accesssheet.setShareTues(jarray.getInt(26) == 1);
                accesssheet.setShareWed(jarray.getInt(27) == 1);
                accesssheet.setShareThu(jarray.getInt(28) == 1);
                accesssheet.setShareFri(jarray.getInt(29) == 1);
                accesssheet.setShareSat(jarray.getInt(30) == 1);
                accesssheet.setShareSun(jarray.getInt(31) == 1);
                accesssheet.setShareLimit(jarray.getInt(32));
                accesssheet.setCountry(jarray.getString(33));
                accesssheet.setTimezone(jarray.getString(34));

                String filename = saveContact(accesssheet);
                if (filename!=null){
                    if (pictures.length>0){
                        String picturePath = importFilePath+"/"+pictures[0];
                        if ( new File(picturePath).exists() ){
                            File image = new File(picturePath);
                            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                            Bitmap userBitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), bmOptions);
                            if (saveContactPicture(filename, userBitmap, CDVIUserContact)) return ok;
                            else return saveerror;
                        }
                    }
                } else return saveerror;
            } else if (fileType==Constants.IMPORT_FILE_TYPE_USER_DOCUMENT){
                // Document, note and media packages share file type and version checks; index 3
                // tells fileIdExists which directory to search for a duplicate ID.
                if (secureDebug) Log.i(LOG_TAG,"File version is "+jarray.getInt(1));
                if (jarray.getInt(1)!=Constants.EXPORT_DOCUMENT_FILE_VERSION){
                    return incomptatible;
                }
                if (fileIdExists(jarray.getString(2),fileType,jarray.getInt(3))) return existing;
                // Four entries or fewer cannot hold any record fields and are rejected.
                if (jarray.length()<5) return incomptatible;
                /*
                              0: 4    -> fileType
                              1: 1    -> version du fichier
                              2: xx   -> ID unique
                              3: idx  -> 1 document | 2 note | 3 media
                 */
                // document
                if (jarray.getInt(3)==Constants.EXPORT_DOCUMENT_TYPE){
                    //decoder le document
                    Document document = new Document();
                    // Positions match exportDocument, where the delivery date comes before the
                    // validity date.
                    document.setUniqueFileId(jarray.getString(2));
                    document.setDocumentType(CDVIUserDocumentType.valueOf(jarray.getString(4)));
                    document.setLabel(jarray.getString(5));
                    document.setNumber(jarray.getString(6));
                    document.setDeliveryDate(jarray.getString(7));
                    document.setValidityDate(jarray.getString(8));
                    document.setAuthority(jarray.getString(9));
                    document.setComment(jarray.getString(10));
                    String filename = saveDocument(document);
                    if (filename!=null){
                        // Picture names are fixed: exportDocument writes the entries as
                        // "document.recto.png" and "document.verso.png", so import looks for those
                        // names in the temp folder instead of using the pictures list.
                        String rectoImagPath = importFilePath+"/"+"document.cdvi".replace(".cdvi",".recto.png");
                        // retval stays true when a side is absent; because of the &&
                        // short-circuit, a side is copied only if the previous copy succeeded.
                        boolean retval=true;
                        if ( new File(rectoImagPath).exists() ){
                            retval = retval && copyFile(rectoImagPath,getFullDocumentPath()+"/"+filename.replace(".cdvi",".recto.png"));
                        }
                        String versoImagPath = importFilePath+"/"+"document.cdvi".replace(".cdvi",".verso.png");
                        if ( new File(versoImagPath).exists() ){
                            retval = retval && copyFile(versoImagPath,getFullDocumentPath()+"/"+filename.replace(".cdvi",".verso.png"));
                        }
                        if (retval) return ok;
                        else return saveerror;
                    } else return saveerror;
                } else if (jarray.getInt(3)==Constants.EXPORT_NOTE_TYPE){
                    //decoder la note
                    Note note = new Note();
                    // Note packages carry no pictures, so a successful saveNote is the whole
                    // import.
                    note.setUniqueFileId(jarray.getString(2));
                    note.setTitle(jarray.getString(4));
                    note.setData(jarray.getString(5));
                    note.setPassword(jarray.getString(6));
                    note.setComment(jarray.getString(7));
                    String filename = saveNote(note);
                    if (filename!=null){
                        return ok;
                    } else return saveerror;

                } else if (jarray.getInt(3)==Constants.EXPORT_MEDIA_TYPE){
                    //decoder le media
                    Media media = new Media();
                    media.setUniqueFileId(jarray.getString(2));
                    media.setMediaType(CDVIUserMediaType.valueOf(jarray.getString(4)));
                    media.setLabel(jarray.getString(5));
                    media.setComment(jarray.getString(6));
                    String filename = saveMedia(media);
                    if (filename!=null){
                        // exportMedia names its picture entry "document.png", which is copied
                        // beside the new media record.
                        String imagPath = importFilePath+"/"+"document.cdvi".replace(".cdvi",".png");
                        boolean retval=true;
                        if ( new File(imagPath).exists() ){
                            retval = retval && copyFile(imagPath,getFullMediaPath()+"/"+filename.replace(".cdvi",".png"));
                        }
                        if (retval) return ok;
                        else return saveerror;
                    } else return saveerror;
                }
            } else return incomptatible;

        } catch (Exception e){
            // Any exception, from unpacking, reading, JSON parsing or an unknown enum name, ends
            // the import as incomptatible.
            Log.e(LOG_TAG, e.getMessage());
            return incomptatible;
        }
        // Reached when a personal or partner sheet was saved and no picture came with it.
        return ok;
    }

    public boolean exportContact(AccessSheet accessSheet){
        // Builds the export folder's "contact.cdvi": a zip with the encrypted payload entry
        // "contact.cdvi" and, when the sheet has one, the picture entry "contact.png".
        // createExportPath first empties the folder, so it holds only this export. Returns false
        // for a null sheet or any failure.
        if (accessSheet==null) return false;
        createExportPath();
        String exportPath = getFullExportPath();
        try {
            // The plain JSON is written to "contact.tmp", then replaced by its ciphertext; the
            // file stays in the export folder until the next createExportPath clears it.
            String exportFilePath = exportPath + "/" + "contact.cdvi".replace(".cdvi", ".tmp");
            ArrayList <String> outArray = new ArrayList<>();
            // Share dates are stored in the device's localized short date pattern; they are parsed
            // with that pattern and rewritten as dd/MM/yyyy so the receiving side gets one fixed
            // format.
            String localDateFormat = ((SimpleDateFormat)DateFormat.getDateFormat(mContext)).toLocalizedPattern();
            SimpleDateFormat fromFormatter = new SimpleDateFormat(localDateFormat, Locale.getDefault());
            SimpleDateFormat toFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            String startDate="";
            String endDate="";
            String shareDateStr = accessSheet.getShareStartDate();
            // A null or empty date is exported as an empty string.
            if (shareDateStr!=null&&shareDateStr.length()>0){
                // A stored date that does not match the current locale's pattern throws
                // ParseException, and the export returns false.
                Date shareDate = fromFormatter.parse(shareDateStr);
                startDate = toFormatter.format(shareDate);
            }
            shareDateStr = accessSheet.getShareEndDate();
            if (shareDateStr!=null&&shareDateStr.length()>0){
                Date shareDate = fromFormatter.parse(shareDateStr);
                endDate = toFormatter.format(shareDate);
            }

            /*
                              0: 3    -> fileType (2:perso | 3:contact | 4:document/note/media)
                              1: 1    -> version du fichier
                              2: xx   -> ID unique
                              3: AccessMode
                              4: UserFirstname
                              5: UserLastname
                              6: UserEmail
                              7: UserPhone
                              8: Address
                              9: Postcode
                             10: City
                             11: Floor
                             12: DoorName1
                             13: DoorName2
                             14: DoorName3
                             15: UserCode1
                             16: UserCode2
                             17: UserCode3
                             18: codeShareMode
                             19: box id
                             20: terms accepted
                             21: sharedate
                             22: sharedate
                             23: sharetime
                             24: sharetime
                             25: sharemon
                             26: sharetues
                             27: sharewed
                             28: sharethu
                             29: sharefri
                             30: sharesat
                             31: sharesun
                             32: maximum codes sharing
                             33: partner countryCode
                             34: partner timeZone
             */
            outArray.add("3");                  //0 fileType
            outArray.add("1");                  //1 version
            // A fresh ID from the device ID and the current time, not the sheet's own ID, is used,
            // so exporting the same sheet twice yields two different IDs for the duplicate check
            // on import.
            outArray.add(uniqueFileId());       //2 ID unique
            outArray.add(accessSheet.getAccessMode().toString());//3 AccessMode
            outArray.add(accessSheet.getFirstname());           //4 UserFirstname
            outArray.add(accessSheet.getLastname());            //5 UserLastname
            outArray.add(accessSheet.getEmail());               //6 UserEmail
            outArray.add(accessSheet.getTelephone());           //7 UserPhone
            outArray.add(accessSheet.getAddress());             //8 Address
            outArray.add(accessSheet.getPostCode());            //9 Postcode
            outArray.add(accessSheet.getCity());                //10 City
            outArray.add(accessSheet.getFloor());               //11 Floor
            outArray.add(accessSheet.getCodeName1());           //12 DoorName1
            outArray.add(accessSheet.getCodeName2());           //13 DoorName2
            outArray.add(accessSheet.getCodeName3());           //14 DoorName3
            // A code is exported only when its share flag is set; otherwise an empty string holds
            // its place so later indices stay where importShareFile expects them.
            if (accessSheet.isShareCode1())outArray.add(accessSheet.getCode1());                //15 UserCode1
            else outArray.add("");
            if (accessSheet.isShareCode2())outArray.add(accessSheet.getCode2());                //16 UserCode2
            else outArray.add("");
            if (accessSheet.isShareCode3())outArray.add(accessSheet.getCode3());                //17 UserCode3
            else outArray.add("");
            outArray.add(accessSheet.getShareType().toString());//18 CodeShareMode
            outArray.add(accessSheet.getBoxId());               //19 Box id
            outArray.add(accessSheet.getNbTerms()+"");         //20 Terms accepted
            outArray.add(startDate); //21 sharedate
            outArray.add(endDate); //22 sharedate
            outArray.add(accessSheet.getShareStartTime()); //23 sharetime
            outArray.add(accessSheet.getShareEndTime()); //24 sharetime
            if ( accessSheet.isShareMon()) outArray.add("1");
            else outArray.add("0"); //25 sharemon
            if ( accessSheet.isShareTues()) outArray.add("1");
            else outArray.add("0"); //26 sharetues
            if ( accessSheet.isShareWed()) outArray.add("1");
            else outArray.add("0"); //27 sharewed
            if ( accessSheet.isShareThu()) outArray.add("1");
            else outArray.add("0"); //28 sharethu
            if ( accessSheet.isShareFri()) outArray.add("1");
            else outArray.add("0"); //29 sharefri
            if ( accessSheet.isShareSat()) outArray.add("1");
            else outArray.add("0"); //30 sharesat
            if ( accessSheet.isShareSun()) outArray.add("1");
            else outArray.add("0"); //31 sharesun
            outArray.add( accessSheet.getShareLimit()+"");  //32 maximum codes sharing
            outArray.add(accessSheet.getCountry());         //33 countryCode
            outArray.add(accessSheet.getTimezone());        //34 timeZone
            // Every value is a string in the JSON array, including the numbers, which
            // importShareFile reads back with getInt.
            JSONArray jsArray = new JSONArray(outArray);
            BufferedWriter output = new BufferedWriter(new FileWriter(exportFilePath));
            output.write(jsArray.toString());
            if (secureDebug) Log.v(LOG_TAG,exportFilePath+" file saved");
            output.close();
            //encoder le  fichier
            String encryptedContent = encryptedFileString(exportFilePath);
            if (secureDebug) Log.v(LOG_TAG,encryptedContent);
            // The plain JSON file is replaced by the Base64 ciphertext under the same name before
            // it is zipped.
            new File(exportFilePath).delete();
            output = new BufferedWriter(new FileWriter(new File(exportFilePath)));
            output.write(encryptedContent);
            output.close();
            //sauver le fichier dans le dossier export
            FileOutputStream dest = new FileOutputStream(getFullExportPath()+"/"+"contact.cdvi");
            ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[OUT_BUFFER];
            {
                FileInputStream fi = new FileInputStream(exportFilePath);
                BufferedInputStream origin = new BufferedInputStream(fi, OUT_BUFFER);
                ZipEntry entry = new ZipEntry("contact.cdvi");
                zout.putNextEntry(entry);
                int count;
                // Copies the payload into the entry in OUT_BUFFER-sized chunks until read returns
                // -1.
                while ((count = origin.read(data, 0, OUT_BUFFER)) != -1) {
                    zout.write(data, 0, count);
                }
                origin.close();
            }
            // recuperer l'image liee
            {
                // The sheet must carry its file name, as one loaded from disk does; a null name
                // throws and the export returns false.
                String pictureFilePath = getFullAccessPath(accessSheet.getAccesType())+"/"+accessSheet.getFilename().replace(".cdvi",".png");
                if (new File(pictureFilePath).exists()){
                    FileInputStream fi = new FileInputStream(pictureFilePath);
                    BufferedInputStream origin = new BufferedInputStream(fi, OUT_BUFFER);
                    ZipEntry entry = new ZipEntry("contact.cdvi".replace(".cdvi",".png"));
                    zout.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, OUT_BUFFER)) != -1) {
                        zout.write(data, 0, count);
                    }
                    origin.close();
                }
            }
            // Closing the zip stream finishes the last entry and writes the archive directory, so
            // the package is complete only after this call.
            zout.close();
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            return false;
        }
    }

    /*
                              0: 4    -> fileType
                              1: 1    -> version du fichier
                              2: xx   -> ID unique
                              3: idx  -> 1 document | 2 note | 3 media
                 */
    public boolean exportDocument(Document document){
        // Writes "document.cdvi" in the export folder with the encrypted payload entry and up to
        // two picture entries, "document.recto.png" and "document.verso.png", which
        // importShareFile looks for by those names. Returns false for a null document or any
        // failure.
        if (document==null) return false;
        createExportPath();
        String exportPath = getFullExportPath();
        try {
            String exportFilePath = exportPath + "/" + "document.cdvi".replace(".cdvi", ".tmp");
            ArrayList <String> outArray = new ArrayList<>();
            outArray.add("4"); //   -> fileType (2:perso | 3:contact | 4:document/note/media)
            outArray.add("1"); //   -> version du fichier
            outArray.add(uniqueFileId()); // -> ID unique
            // Index 3 selects document, note or media on import; 1 marks a document, as the
            // comment on this line says.
            outArray.add("1"); // -> 1 document | 2 note | 3 media
            outArray.add(document.getDocumentType().toString());
            outArray.add(document.getLabel());
            outArray.add(document.getNumber());
            // Delivery date before validity date at indices 7 and 8, the order importShareFile
            // reads.
            outArray.add(document.getDeliveryDate());
            outArray.add(document.getValidityDate());
            outArray.add(document.getAuthority());
            outArray.add(document.getComment());
            JSONArray jsArray = new JSONArray(outArray);
            BufferedWriter output = new BufferedWriter(new FileWriter(exportFilePath));
            output.write(jsArray.toString());
            if (secureDebug) Log.v(LOG_TAG,exportFilePath+" file saved");
            output.close();
            //encoder  le fichier
            String encryptedContent = encryptedFileString(exportFilePath);
            if (secureDebug) Log.v(LOG_TAG,encryptedContent);
            new File(exportFilePath).delete();
            output = new BufferedWriter(new FileWriter(new File(exportFilePath)));
            output.write(encryptedContent);
            output.close();
            //sauver le fichier dans le dossier export
            FileOutputStream dest = new FileOutputStream(getFullExportPath()+"/"+"document.cdvi");
            ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[OUT_BUFFER];
            {
                FileInputStream fi = new FileInputStream(exportFilePath);
                BufferedInputStream origin = new BufferedInputStream(fi, OUT_BUFFER);
                ZipEntry entry = new ZipEntry("document.cdvi");
                zout.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, OUT_BUFFER)) != -1) {
                    zout.write(data, 0, count);
                }
                origin.close();
            }
            String pictureFilePath;
            // recuperer l'image recto liee
            {
                // Uses the document's stored file name to find its pictures, so the document must
                // have been saved or loaded with its file name.
                pictureFilePath = getFullDocumentPath() + "/" + document.getFilename().replace(".cdvi", ".recto.png");
                if (new File(pictureFilePath).exists()) {
                    FileInputStream fi = new FileInputStream(pictureFilePath);
                    BufferedInputStream origin = new BufferedInputStream(fi, OUT_BUFFER);
                    ZipEntry entry = new ZipEntry("document.cdvi".replace(".cdvi", ".recto.png"));
                    zout.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, OUT_BUFFER)) != -1) {
                        zout.write(data, 0, count);
                    }
                    origin.close();
                }
            }
            // recuperer l'image verso liee
            {
                pictureFilePath = getFullDocumentPath()+"/"+document.getFilename().replace(".cdvi",".verso.png");
                if (new File(pictureFilePath).exists()){
                    FileInputStream fi = new FileInputStream(pictureFilePath);
                    BufferedInputStream origin = new BufferedInputStream(fi, OUT_BUFFER);
                    ZipEntry entry = new ZipEntry("document.cdvi".replace(".cdvi",".verso.png"));
                    zout.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, OUT_BUFFER)) != -1) {
                        zout.write(data, 0, count);
                    }
                    origin.close();
                }
            }
            zout.close();
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            return false;
        }
    }

    /**
     * Writes a note package named "document.cdvi" holding only the encrypted payload, since notes
     * have no picture. Returns false for a null note or any failure.
     */
    public boolean exportNote(Note note){
        if (note==null) return false;
        createExportPath();
        String exportPath = getFullExportPath();
        try {
            String exportFilePath = exportPath + "/" + "document.cdvi".replace(".cdvi", ".tmp");
            ArrayList <String> outArray = new ArrayList<>();
            outArray.add("4"); //   -> fileType (2:perso | 3:contact | 4:document/note/media)
            outArray.add("1"); //   -> version du fichier
            outArray.add(uniqueFileId());
            outArray.add("2");   //   -> 1 document | 2 note | 3 media
            /*
                              0: 4    -> fileType
                              1: 1    -> version du fichier
                              2: xx   -> ID unique
                              3: idx  -> 1 document | 2 note | 3 media
                              4: title
                              5: data
                              6: password
                              7: comment
            */
            outArray.add(note.getTitle());
            outArray.add(note.getData());
            // The note's password is exported in the payload along with its data, and
            // importShareFile restores it.
            outArray.add(note.getPassword());
            outArray.add(note.getComment());
            JSONArray jsArray = new JSONArray(outArray);
            BufferedWriter output = new BufferedWriter(new FileWriter(exportFilePath));
            output.write(jsArray.toString());
            if (secureDebug) Log.v(LOG_TAG,exportFilePath+" file saved");
            output.close();
            //encoder  le fichier
            String encryptedContent = encryptedFileString(exportFilePath);
            if (secureDebug) Log.v(LOG_TAG,encryptedContent);
            new File(exportFilePath).delete();
            output = new BufferedWriter(new FileWriter(new File(exportFilePath)));
            output.write(encryptedContent);
            output.close();
            //sauver le fichier dans le dossier export
            FileOutputStream dest = new FileOutputStream(getFullExportPath()+"/"+"document.cdvi");
            ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[OUT_BUFFER];
            {
                FileInputStream fi = new FileInputStream(exportFilePath);
                BufferedInputStream origin = new BufferedInputStream(fi, OUT_BUFFER);
                ZipEntry entry = new ZipEntry("document.cdvi");
                zout.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, OUT_BUFFER)) != -1) {
                    zout.write(data, 0, count);
                }
                origin.close();
            }
            zout.close();
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            return false;
        }
    }

    /*
                              0: 4    -> fileType
                              1: 1    -> version du fichier
                              2: xx   -> ID unique
                              3: idx  -> 1 document | 2 note | 3 media
                 */
    public boolean exportMedia(Media media){
        // Writes a media package named "document.cdvi" with the encrypted payload and, when
        // present, the picture as "document.png". Returns false for a null media or any failure.
        if (media==null) return false;
        createExportPath();
        String exportPath = getFullExportPath();
        try {
            String exportFilePath = exportPath + "/" + "document.cdvi".replace(".cdvi", ".tmp");
            ArrayList <String> outArray = new ArrayList<>();
            outArray.add("4"); //   -> fileType (2:perso | 3:contact | 4:document/note/media)
            outArray.add("1"); //   -> version du fichier
            outArray.add(uniqueFileId());
            outArray.add("3"); //   -> 1 document | 2 note | 3 media
            outArray.add(media.getMediaType().toString());
            outArray.add(media.getLabel());
            outArray.add(media.getComment());
            JSONArray jsArray = new JSONArray(outArray);
            BufferedWriter output = new BufferedWriter(new FileWriter(exportFilePath));
            output.write(jsArray.toString());
            if (secureDebug) Log.v(LOG_TAG,exportFilePath+" file saved");
            output.close();
            //encoder  le fichier
            String encryptedContent = encryptedFileString(exportFilePath);
            if (secureDebug) Log.v(LOG_TAG,encryptedContent);
            new File(exportFilePath).delete();
            output = new BufferedWriter(new FileWriter(new File(exportFilePath)));
            output.write(encryptedContent);
            output.close();
            //sauver le fichier dans le dossier export
            FileOutputStream dest = new FileOutputStream(getFullExportPath()+"/"+"document.cdvi");
            ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[OUT_BUFFER];
            {
                FileInputStream fi = new FileInputStream(exportFilePath);
                BufferedInputStream origin = new BufferedInputStream(fi, OUT_BUFFER);
                ZipEntry entry = new ZipEntry("document.cdvi");
                zout.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, OUT_BUFFER)) != -1) {
                    zout.write(data, 0, count);
                }
                origin.close();
            }
            String pictureFilePath;
            // recuperer l'image liee
            {
                // The media's stored file name locates its picture, so a media without a file name
                // makes the export fail.
                pictureFilePath = getFullMediaPath()+"/"+media.getFilename().replace(".cdvi",".png");
                if (new File(pictureFilePath).exists()){
                    FileInputStream fi = new FileInputStream(pictureFilePath);
                    BufferedInputStream origin = new BufferedInputStream(fi, OUT_BUFFER);
                    ZipEntry entry = new ZipEntry("document.cdvi".replace(".cdvi",".png"));
                    zout.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, OUT_BUFFER)) != -1) {
                        zout.write(data, 0, count);
                    }
                    origin.close();
                }
            }
            zout.close();
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            return false;
        }
    }

    public ArrayList<SearchItem> getSearchResults(String query){
        // Case-insensitive substring search over personal sheets, partner sheets, documents, notes
        // and media, each matched on its own stored indices. Returns null for a null query or any
        // exception. An empty query matches every record, because contains("") is true.
        if (query==null) return null;
        // The query and every compared field are lowercased with the default locale, so matching
        // ignores case.
        String s = query.toLowerCase();
        ArrayList<SearchItem> list = new ArrayList<>();
        try {
            // acces personnels
            String targetPath = getFullAccessPath(CDVIUserPersonal);
            File file = new File(targetPath);
            String[] files = file.list(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    return new File(file, s).isFile() && s.endsWith("cdvi");
                }
            });
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    String filePath = targetPath + "/" + files[i];
                    if (secureDebug) Log.v(LOG_TAG, "loading " + filePath);
                    if (new File(filePath).exists()) {
                        SearchItem item = new SearchItem();
                        item.setFilename(files[i]);
                        item.setSearchType(CDVIUserSearchType.CDVIUserPersonal);
                        FileInputStream inStream = new FileInputStream(filePath);
                        ObjectInputStream ois = new ObjectInputStream(inStream);
                        ArrayList<String> infos = (ArrayList<String>) ois.readObject();
                        if (infos != null) {
                            // Personal sheets match on first and last name, email, phone, address,
                            // postcode, city, floor and country at index 32. A file with fewer
                            // than 33 entries throws on that index and the catch returns null for
                            // the whole search.
                            if (infos.get(1).toLowerCase().contains(s) ||
                                infos.get(2).toLowerCase().contains(s) ||
                                infos.get(3).toLowerCase().contains(s) ||
                                infos.get(4).toLowerCase().contains(s) ||
                                infos.get(5).toLowerCase().contains(s) ||
                                infos.get(6).toLowerCase().contains(s) ||
                                infos.get(7).toLowerCase().contains(s) ||
                                infos.get(8).toLowerCase().contains(s) ||
                                infos.get(32).toLowerCase().contains(s)
                            ){
                                    // The result title is "first last", and the access mode comes
                                    // from index 0.
                                    item.setTitle(infos.get(1) + " " + infos.get(2));
                                    item.setAccessMode(CDVIUserAccessMode.valueOf(infos.get(0)));
                                    list.add(item);
                            }
                        }
                        ois.close();

                    }
                }
                //partenaires
                targetPath = getFullAccessPath(CDVIUserContact);
                File contactDir = new File(targetPath);
                files = contactDir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String s) {
                        return new File(file, s).isFile() && s.endsWith("cdvi");
                    }
                });
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        String filePath = targetPath + "/" + files[i];
                        if (secureDebug) Log.v(LOG_TAG, "loading " + filePath);
                        if (new File(filePath).exists()) {
                            FileInputStream inStream = new FileInputStream(filePath);
                            ObjectInputStream ois = new ObjectInputStream(inStream);
                            ArrayList<String> infos = (ArrayList<String>) ois.readObject();
                            if (infos != null) {
                                if (infos.get(1).toLowerCase().contains(s) ||
                                    infos.get(2).toLowerCase().contains(s) ||
                                    infos.get(3).toLowerCase().contains(s) ||
                                    infos.get(4).toLowerCase().contains(s) ||
                                    infos.get(5).toLowerCase().contains(s) ||
                                    infos.get(6).toLowerCase().contains(s) ||
                                    infos.get(7).toLowerCase().contains(s) ||
                                    infos.get(8).toLowerCase().contains(s) ||
                                    infos.get(32).toLowerCase().contains(s)
                                ) {
                                    SearchItem item = new SearchItem();
                                    item.setFilename(files[i]);
                                    item.setSearchType(CDVIUserSearchType.CDVIUserContact);
                                    item.setTitle(infos.get(1) + " " + infos.get(2));
                                    item.setAccessMode(CDVIUserAccessMode.valueOf(infos.get(0)));
                                    list.add(item);
                                }
                            }
                            ois.close();
                        }
                    }
                    // documents
                    targetPath = getFullDocumentPath();
                    File documentDir = new File(targetPath);
                    files = documentDir.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File file, String s) {
                            return new File(file, s).isFile() && s.endsWith("cdvi");
                        }
                    });
                    if (files != null) {
                        for (int i = 0; i < files.length; i++) {
                            String filePath = targetPath + "/" + files[i];
                            if (secureDebug) Log.v(LOG_TAG, "loading " + filePath);
                            if (new File(filePath).exists()) {
                                FileInputStream inStream = new FileInputStream(filePath);
                                ObjectInputStream ois = new ObjectInputStream(inStream);
                                ArrayList<String> infos = (ArrayList<String>) ois.readObject();
                                if (infos != null) {
                                    // Documents match on type name, label, number, authority and
                                    // comment; the two dates at indices 4 and 5 are not searched.
                                    if (infos.get(1).toLowerCase().contains(s) ||
                                        infos.get(2).toLowerCase().contains(s) ||
                                        infos.get(3).toLowerCase().contains(s) ||
                                        infos.get(6).toLowerCase().contains(s) ||
                                        infos.get(7).toLowerCase().contains(s)
                                    ) {
                                        SearchItem item = new SearchItem();
                                        item.setFilename(files[i]);
                                        // The document type's enum name is looked up as a
                                        // CDVIUserSearchType constant by name; a type with no
                                        // constant of the same name throws and the search returns
                                        // null.
                                        item.setSearchType(CDVIUserSearchType.valueOf(CDVIUserDocumentType.valueOf(infos.get(1)).toString()));
                                        item.setTitle(infos.get(2));
                                        // Documents, notes and media are tagged offline, since
                                        // they have no stored access mode.
                                        item.setAccessMode(CDVIUserAccessMode.CDVIUserOffline);
                                        list.add(item);
                                    }
                                }
                                ois.close();
                            }
                        }
                        // notes
                        targetPath = getFullNotePath();
                        File noteDir = new File(targetPath);
                        files = noteDir.list(new FilenameFilter() {
                            @Override
                            public boolean accept(File file, String s) {
                                return new File(file, s).isFile() && s.endsWith("cdvi");
                            }
                        });
                        if (files != null) {
                            for (int i = 0; i < files.length; i++) {
                                String filePath = targetPath + "/" + files[i];
                                if (secureDebug) Log.v(LOG_TAG, "loading " + filePath);
                                if (new File(filePath).exists()) {
                                    FileInputStream inStream = new FileInputStream(filePath);
                                    ObjectInputStream ois = new ObjectInputStream(inStream);
                                    ArrayList<String> infos = (ArrayList<String>) ois.readObject();
                                    if (infos != null) {
                                        // Notes match on title, data, password and comment,
                                        // indices 1 to 4 of saveNote's layout.
                                        if (infos.get(1).toLowerCase().contains(s) ||
                                            infos.get(2).toLowerCase().contains(s) ||
                                            infos.get(3).toLowerCase().contains(s) ||
                                            infos.get(4).toLowerCase().contains(s)
                                        ) {
                                            SearchItem item = new SearchItem();
                                            item.setFilename(files[i]);
                                            item.setSearchType(CDVIUserSearchType.note);
                                            item.setTitle(infos.get(1));
                                            item.setAccessMode(CDVIUserAccessMode.CDVIUserOffline);
                                            list.add(item);
                                        }
                                    }
                                    ois.close();
                                }
                            }
                            // medias
                            targetPath = getFullMediaPath();
                            File mediaDir = new File(targetPath);
                            files = mediaDir.list(new FilenameFilter() {
                                @Override
                                public boolean accept(File file, String s) {
                                    return new File(file, s).isFile() && s.endsWith("cdvi");
                                }
                            });
                            if (files != null) {
                                for (int i = 0; i < files.length; i++) {
                                    String filePath = targetPath + "/" + files[i];
                                    if (secureDebug) Log.v(LOG_TAG, "loading " + filePath);
                                    if (new File(filePath).exists()) {
                                        FileInputStream inStream = new FileInputStream(filePath);
                                        ObjectInputStream ois = new ObjectInputStream(inStream);
                                        ArrayList<String> infos = (ArrayList<String>) ois.readObject();
                                        if (infos != null) {
                                            // Media match on type name, label and comment.
                                            if (infos.get(1).toLowerCase().contains(s) ||
                                                infos.get(2).toLowerCase().contains(s) ||
                                                infos.get(3).toLowerCase().contains(s)
                                            ) {
                                                SearchItem item = new SearchItem();
                                                item.setFilename(files[i]);
                                                // As with documents, the media type's name must also
                                                // be a CDVIUserSearchType constant.
                                                item.setSearchType(CDVIUserSearchType.valueOf(CDVIUserMediaType.valueOf(infos.get(1)).toString()));
                                                item.setTitle(infos.get(2));
                                                item.setAccessMode(CDVIUserAccessMode.CDVIUserOffline);
                                                list.add(item);
                                            }
                                        }
                                        ois.close();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (
                Exception e)

        {
            Log.e(LOG_TAG, e.getMessage());
            return null;
        }
        return  list;
    }


    /**
     * Returns the directory for personal or partner sheets and null for any other access type.
     */
    public String getFullAccessPath(CDVIUserAccessType accessType){
        String appDir = mContext.getFilesDir().getPath();
        if (accessType==CDVIUserPersonal) return appDir+"/personal";
        if (accessType==CDVIUserContact)  return appDir+"/contacts";
        return null;
    }

    public String getFullDocumentPath(){
        // Document, note, media and temp paths are all private subdirectories built by
        // getFullPath.
        return getFullPath("docs");
    }

    public String getFullNotePath(){
        return getFullPath("notes");
    }

    public String getFullMediaPath(){
        return getFullPath("media");
    }

    public String getFullTempPath() {return getFullPath("temp");}

    public String getFullExportPath(){
        // Exports go to the external cache so the package can be handed to other apps;
        // getExternalCacheDir returns null when shared storage is unavailable, and this call then
        // throws.
        return mContext.getExternalCacheDir().getPath()+"/export";
    }

    public String getFullPath(String subdir){
        // Only builds the path; nothing checks that the subdirectory exists.
        String appDir = mContext.getFilesDir().getPath();
        return appDir+"/"+subdir;
    }

    /**
     * Makes a name safe as one dot-separated part of a file name: "'" becomes "!", and space,
     * "/" and "." become "_".
     */
    private static String escapedName(String name){
        // The replacements run in order, so "O'Hara Jr." becomes "O!Hara_Jr_". Decoding maps "_"
        // to space and "!" to "'", giving "O'Hara Jr " back; "/", "." and an original "_" all
        // return as spaces, which is why lists reread stored names and labels.
        return name.replaceAll("'", "!").replaceAll(" ", "_").replace("/", "_").replace(".", "_");
    }

    /**
     * Builds "last.first.millis.cdvi", exactly four dot parts because escapedName removes dots
     * from both names; decodedFileName relies on that count.
     */
    public static String encodedFileName(AccessSheet accessSheet){
        return escapedName(accessSheet.getLastname()) +"."+
                escapedName(accessSheet.getFirstname()) +"."+
                new Date().getTime()+
                ".cdvi";
    }
    /**
     * Builds "label.TYPE.millis.cdvi"; enum constant names contain no dots, so the type stays one
     * part that decodedFileName2Document can pass to valueOf.
     */
    public static String encodedFileName(Document document){
        return escapedName(document.getLabel()) +"."+
                document.getDocumentType().toString()+"."+
                new Date().getTime()+
                ".cdvi";
    }
    /**
     * Notes use three parts, "title.millis.cdvi", matching the three-part check in
     * decodedFileName2Note.
     */
    public static String encodedFileName(Note note){
        return escapedName(note.getTitle()) +"."+
                new Date().getTime()+
                ".cdvi";
    }
    /**
     * Same four-part form as documents, with the media type name as the second part.
     */
    public static String encodedFileName(Media media){
        return escapedName(media.getLabel()) +"."+
                media.getMediaType().toString()+"."+
                new Date().getTime()+
                ".cdvi";
    }

    public static AccessSheet decodedFileName(String filename){
        AccessSheet accessSheet = new AccessSheet();
        // Splits on a literal dot; for "Last.First_Name.123.cdvi" the last name is "Last" and the
        // first name "First Name". Any part count other than four gives null, and the caller skips
        // the file.
        String[] dotSplit = filename.split("\\.");
        if (dotSplit.length!=4) return null;
        accessSheet.setFirstname(dotSplit[1].replaceAll("_", " ").replaceAll("!", "'"));
        accessSheet.setLastname(dotSplit[0].replaceAll("_", " ").replaceAll("!", "'"));
        accessSheet.setFilename(filename);
        return accessSheet;
    }

    public static Document decodedFileName2Document(String filename){
        Document document = new Document();
        String[] dotSplit = filename.split("\\.");
        if (dotSplit.length!=4) return null;
        // valueOf throws IllegalArgumentException for an unknown type name; the exception reaches
        // the caller's catch.
        document.setDocumentType(CDVIUserDocumentType.valueOf(dotSplit[1]));
        document.setLabel(dotSplit[0].replaceAll("_", " ").replaceAll("!", "'"));
        document.setFilename(filename);
        return document;
    }
    public static Note decodedFileName2Note(String filename){
        Note note = new Note();
        String[] dotSplit = filename.split("\\.");
        // Exactly three parts are required; a four-part document-style name gives null.
        if (dotSplit.length!=3) return null;
        note.setTitle(dotSplit[0].replaceAll("_", " ").replaceAll("!", "'"));
        note.setFilename(filename);
        return note;
    }
    public static Media decodedFileName2Media(String filename){
        Media media = new Media();
        String[] dotSplit = filename.split("\\.");
        if (dotSplit.length!=4) return null;
        // As for documents, the type part must be a valid CDVIUserMediaType name.
        media.setMediaType(CDVIUserMediaType.valueOf(dotSplit[1]));
        media.setLabel(dotSplit[0].replaceAll("_", " ").replaceAll("!", "'"));
        media.setFilename(filename);
        return media;
    }

    private String decryptContentString(String content) {
        // Reverses encryptedFileString: Base64-decodes the text, decrypts with
        // AES/ECB/PKCS7Padding using the bytes of Constants.AES_KEY in the default charset, and
        // reads the result as UTF-8. Key, mode and padding must match the encrypting side exactly.
        // Returns null on any failure, such as bad Base64, a wrong key length or bad padding.
        byte[] key = Constants.AES_KEY.getBytes();
        SecretKey  sk = new SecretKeySpec(key, "AES");
        Cipher decrypt;
        try {
            decrypt = Cipher.getInstance("AES/ECB/PKCS7Padding");
            decrypt.init(Cipher.DECRYPT_MODE, sk);
            byte[] decryptedContent = decrypt.doFinal(Base64.decode(content.getBytes(), Base64.DEFAULT));
            return new String(decryptedContent,"UTF-8");
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return null;
    }

    private String encryptedFileString(String filepath){
        // Reads the whole file, encrypts it with the same key and transformation as
        // decryptContentString, and returns Base64 text. Base64.DEFAULT inserts line breaks, which
        // Base64.decode with DEFAULT accepts on import. Returns null on any failure.
        byte[] key = Constants.AES_KEY.getBytes();
        SecretKey sk = new SecretKeySpec(key, "AES");
        Cipher encrypt;
        try {
            encrypt = Cipher.getInstance("AES/ECB/PKCS7Padding");
            encrypt.init(Cipher.ENCRYPT_MODE, sk);
            FileInputStream fin = new FileInputStream(filepath);
            // available() is used as the file length and the bytes are read in a single call.
            int size = fin.available();
            byte[] clearContent = new byte[size];
            fin.read(clearContent);
            fin.close();
            byte[] encryptedContent = encrypt.doFinal(clearContent);
            return Base64.encodeToString(encryptedContent, Base64.DEFAULT);
        } catch (Exception e){
            Log.e(LOG_TAG, e.getMessage());
        }
        return null;
    }

    public void deleteDir(String dirPath){
        // Deletes a directory tree depth-first: subdirectories recursively, then files, then the
        // directory itself. File.delete removes only empty directories, so this order is needed.
        // Failed deletes are not reported, and a missing path does nothing.
        if ( new File(dirPath).exists() ){
            String[] dirs = new File(dirPath).list(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    return new File(file, s).isDirectory();
                }
            });
            if (dirs!=null){
                for (String fileStr:dirs) {
                    deleteDir(dirPath + "/" + fileStr);
                }
            }
            String[]files = new File(dirPath).list(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    return new File(file, s).isFile();
                }
            });
            if (files!=null){
                for (String fileStr:files) {
                    File file2remove = new File(dirPath + "/" + fileStr);
                    if (file2remove.exists())
                        file2remove.delete();
                }
            }
            new File(dirPath).delete();
        }
    }

    public boolean copyFile(String sourcePath, String targetPath){
        // Overwrites the target with the source's bytes in 1 KB chunks. Returns false for a null
        // path or any exception, and true once both streams are closed.
        if (sourcePath==null || targetPath==null) return false;
        try {
            if ( new File(targetPath).exists()) new File(targetPath).delete();
            FileInputStream in = new FileInputStream(sourcePath);
            FileOutputStream out = new FileOutputStream(targetPath);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, which ends the loop; a zero-length read would also
            // stop it.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            return true;
        } catch (Exception e){
            Log.e(LOG_TAG, e.getMessage());
        }
        return false;
    }

    public String getFileExtension(String filename){
        String extension = "";
        // Returns the text after the last dot, or "" when there is no dot or the only dot is the
        // first character: "a.b.cdvi" gives "cdvi" and ".cdvi" gives "".
        int i = filename.lastIndexOf('.');
        if (i>0) extension=filename.substring(i+1);
        return extension;
    }

    public String uniqueFileId(){
        // Joins the device's ANDROID_ID and the current time in milliseconds with no separator;
        // exports use it as the record's unique ID.
        String android_id = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return android_id+new Date().getTime();
    }

    private boolean fileIdExists(String id2check, int fileType){
        // Subtype 0 is used for personal and partner sheets, where the directory depends on the
        // file type alone.
        return fileIdExists(id2check,fileType,0);
    }

    private boolean fileIdExists(String id2check, int fileType, int subfiletype){
        // Reports whether a stored record already carries the given unique ID. Personal and
        // partner files keep the ID at index 17; documents, notes and media keep it at index 0. A
        // subtype other than document or note searches the media directory. An unknown file type,
        // an unlistable directory or any read error gives false, so the import goes ahead.
        String targetPath;
        int uniqueIdIndex=0;
        if (fileType==Constants.IMPORT_FILE_TYPE_INSTALL_USER){
            // comparer avec les fichiers perso
            targetPath = getFullAccessPath(CDVIUserPersonal);
            uniqueIdIndex = 17;
        } else if (fileType==Constants.IMPORT_FILE_TYPE_USER_CONTACT){
            // comparer avec les fichiers partenaires
            targetPath = getFullAccessPath(CDVIUserContact);
            uniqueIdIndex = 17;
        } else if (fileType==Constants.IMPORT_FILE_TYPE_USER_DOCUMENT){
            if (subfiletype==Constants.EXPORT_DOCUMENT_TYPE){
                targetPath = getFullDocumentPath();
            } else if (subfiletype==Constants.EXPORT_NOTE_TYPE){
                targetPath = getFullNotePath();
            } else {
                targetPath = getFullMediaPath();
            }
            uniqueIdIndex=0;
        } else return false;
        File file = new File(targetPath);
        String[] files = file.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return new File(file, s).isFile()&&s.endsWith("cdvi");
            }
        });
        if (files==null) return false;
        Log.v(LOG_TAG, Arrays.toString(files));
        try {
            for (int i=0;i<files.length;i++){
                String filePath = targetPath+"/"+files[i];
                if (secureDebug) Log.v(LOG_TAG,"loading "+filePath);
                if ( new File(filePath).exists() ){
                    FileInputStream inStream = new FileInputStream(filePath);
                    ObjectInputStream ois = new ObjectInputStream(inStream);
                    ArrayList<String> infos = (ArrayList<String>) ois.readObject();
                    if (infos!=null){
                        // The compared index must match the save layouts: saveContact writes the
                        // ID at 17, and saveDocument, saveNote and saveMedia write it at 0.
                        String uniqueId = infos.get(uniqueIdIndex);
                        if(uniqueId.equals(id2check)) {
                            // The stream is closed before the early return on a match.
                            ois.close();
                            return true;
                        }
                    }
                    ois.close();
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            return false;
        }
        return false;
    }

    private void createExportPath(){
        // effacer le contenu du dossier export
        String exportFilePath = getFullExportPath();
        if ( new File(exportFilePath).exists()){
            deleteDir(exportFilePath);
        }
        new File(exportFilePath).mkdir();
    }
}
