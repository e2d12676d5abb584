package com.quavinor.digicode.user.data;

import android.location.Location;

import com.quavinor.digicode.user.Constants;

/**
 * Access record for a personal or contact sheet. Text fields start empty, the share is
 * permanent and every code is shared until the share screen unticks it; latitude and longitude
 * stay 0 until the sheet is geocoded.
 */
public class AccessSheet extends CDVIObject {
	/**
	 * Null unless given to the type constructor or setAccesType.
	 */
	private Constants.CDVIUserAccessType accesType;
	private Constants.CDVIUserAccessMode accessMode = Constants.CDVIUserAccessMode.CDVIUserOffline;
	private Constants.CDVIUserShareType shareType = Constants.CDVIUserShareType.permanent;
	/**
	 * Null unless given. The other text fields start empty instead.
	 */
	private String filename;
	private String firstname = "";
	private String lastname = "";
	private String email = "";
	private String telephone = "";
	private String address = "";
	private String postCode = "";
	private String city = "";
	private String floor = "";
	private String country = "";
	private String codeName1 = "";
	private String codeName2 = "";
	private String codeName3 = "";
	private String code1 = "";
	private String code2 = "";
	private String code3 = "";
	private String boxId = "";
	/**
	 * nbTerms, shareLimit and the day flags start at 0 or false. No day is shared until one is
	 * set.
	 */
	private int nbTerms;
	private boolean favorite;
	/**
	 * Dates and times are kept as plain strings, and no format is checked here.
	 */
	private String shareStartDate = "";
	private String shareEndDate = "";
	private String shareStartTime = "";
	private String shareEndTime = "";
	private boolean shareMon;
	private boolean shareTues;
	private boolean shareWed;
	private boolean shareThu;
	private boolean shareFri;
	private boolean shareSat;
	private boolean shareSun;
	private int shareLimit;
	private String timezone = "";
	private boolean shareCode1 = true;
	private boolean shareCode2 = true;
	private boolean shareCode3 = true;
	/**
	 * 0,0 marks a sheet that has not been geocoded. getDistance does not check it and measures
	 * from that point.
	 */
	private double latitude;
	private double longitude;

	/**
	 * Leaves accesType and filename null.
	 */
	public AccessSheet(){}
	/**
	 * @param filename the name of the stored file
	 */
	public AccessSheet(String filename){
		this.filename = filename;
	}
	/**
	 * @param accesType personal or contact, which decides where the sheet is saved
	 */
	public AccessSheet(Constants.CDVIUserAccessType accesType){
		this.accesType = accesType;
	}

	/**
	 * @return first name and last name, separated by a space
	 */
	public String getFullName() {
		// Example: "Ann" and "Lee" give "Ann Lee". An empty last name leaves a trailing space, and
		// a null one prints as "null".
		return firstname + " " + lastname;
	}
	/**
	 * @return the address on one line: street, then post code and city, then the country when set
	 */
	public String getFullAddress() {
		// Example: street S, post code P, city C, country K gives "S, P C, K". Only the country is
		// optional, so an empty street or city leaves stray separators.
		String result = address + ", " + postCode + " " + city;
		if (country != null && country.length() > 0) result += ", " + country;
		return result;
	}
	/**
	 * @return how many of code1, code2 and code3 are not empty
	 */
	public int nbCodes() {
		int result = 0;
		// Null and empty both count as no code. The shareCode flags play no part.
		if (code1 != null && code1.length() > 0) result++;
		if (code2 != null && code2.length() > 0) result++;
		if (code3 != null && code3.length() > 0) result++;
		return result;
	}
	/**
	 * @return the distance in metres from the sheet's latitude and longitude to the location
	 */
	public float getDistance(Location location) {
		float[] results = new float[1];
		// The location must not be null. One slot is enough, because distanceBetween puts the
		// distance in results[0] and bearings are not wanted.
		Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), results);
		return results[0];
	}

	/**
	 * @return the accesType
	 */
	public Constants.CDVIUserAccessType getAccesType() {
		return accesType;
	}
	/**
	 * @param accesType the accesType to set
	 */
	public void setAccesType(Constants.CDVIUserAccessType accesType) {
		this.accesType = accesType;
	}
	/**
	 * @return the accessMode
	 */
	public Constants.CDVIUserAccessMode getAccessMode() {
		return accessMode;
	}
	/**
	 * @param accessMode the accessMode to set
	 */
	public void setAccessMode(Constants.CDVIUserAccessMode accessMode) {
		this.accessMode = accessMode;
	}
	/**
	 * @return the shareType
	 */
	public Constants.CDVIUserShareType getShareType() {
		return shareType;
	}
	/**
	 * @param shareType the shareType to set
	 */
	public void setShareType(Constants.CDVIUserShareType shareType) {
		this.shareType = shareType;
	}
	/**
	 * @return the filename
	 */
	public String getFilename() {
		return filename;
	}
	/**
	 * @param filename the filename to set
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}
	/**
	 * @return the firstname
	 */
	public String getFirstname() {
		return firstname;
	}
	/**
	 * @param firstname the firstname to set
	 */
	public void setFirstname(String firstname) {
		// Stored as given. A null name prints as "null" in getFullName.
		this.firstname = firstname;
	}
	/**
	 * @return the lastname
	 */
	public String getLastname() {
		return lastname;
	}
	/**
	 * @param lastname the lastname to set
	 */
	public void setLastname(String lastname) {
		this.lastname = lastname;
	}
	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}
	/**
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}
	/**
	 * @return the telephone
	 */
	public String getTelephone() {
		return telephone;
	}
	/**
	 * @param telephone the telephone to set
	 */
	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}
	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}
	/**
	 * @param address the address to set
	 */
	public void setAddress(String address) {
		// Stored as given. A null address prints as "null" in getFullAddress.
		this.address = address;
	}
	/**
	 * @return the postCode
	 */
	public String getPostCode() {
		return postCode;
	}
	/**
	 * @param postCode the postCode to set
	 */
	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}
	/**
	 * @return the city
	 */
	public String getCity() {
		return city;
	}
	/**
	 * @param city the city to set
	 */
	public void setCity(String city) {
		this.city = city;
	}
	/**
	 * @return the floor
	 */
	public String getFloor() {
		return floor;
	}
	/**
	 * @param floor the floor to set
	 */
	public void setFloor(String floor) {
		this.floor = floor;
	}
	/**
	 * @return the country
	 */
	public String getCountry() {
		return country;
	}
	/**
	 * @param country the country to set
	 */
	public void setCountry(String country) {
		// A null or empty country drops the last part of getFullAddress.
		this.country = country;
	}
	/**
	 * @return the codeName1
	 */
	public String getCodeName1() {
		return codeName1;
	}
	/**
	 * @param codeName1 the codeName1 to set
	 */
	public void setCodeName1(String codeName1) {
		this.codeName1 = codeName1;
	}
	/**
	 * @return the codeName2
	 */
	public String getCodeName2() {
		return codeName2;
	}
	/**
	 * @param codeName2 the codeName2 to set
	 */
	public void setCodeName2(String codeName2) {
		this.codeName2 = codeName2;
	}
	/**
	 * @return the codeName3
	 */
	public String getCodeName3() {
		return codeName3;
	}
	/**
	 * @param codeName3 the codeName3 to set
	 */
	public void setCodeName3(String codeName3) {
		this.codeName3 = codeName3;
	}
	/**
	 * @return the code1
	 */
	public String getCode1() {
		return code1;
	}
	/**
	 * @param code1 the code1 to set
	 */
	public void setCode1(String code1) {
		// Stored as given. nbCodes counts null and empty alike as no code.
		this.code1 = code1;
	}
	/**
	 * @return the code2
	 */
	public String getCode2() {
		return code2;
	}
	/**
	 * @param code2 the code2 to set
	 */
	public void setCode2(String code2) {
		this.code2 = code2;
	}
	/**
	 * @return the code3
	 */
	public String getCode3() {
		return code3;
	}
	/**
	 * @param code3 the code3 to set
	 */
	public void setCode3(String code3) {
		this.code3 = code3;
	}
	/**
	 * @return the boxId
	 */
	public String getBoxId() {
		return boxId;
	}
	/**
	 * @param boxId the boxId to set
	 */
	public void setBoxId(String boxId) {
		this.boxId = boxId;
	}
	/**
	 * @return the nbTerms
	 */
	public int getNbTerms() {
		return nbTerms;
	}
	/**
	 * @param nbTerms the nbTerms to set
	 */
	public void setNbTerms(int nbTerms) {
		this.nbTerms = nbTerms;
	}
	/**
	 * @return the favorite
	 */
	public boolean isFavorite() {
		return favorite;
	}
	/**
	 * @param favorite the favorite to set
	 */
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
	/**
	 * @return the shareStartDate
	 */
	public String getShareStartDate() {
		return shareStartDate;
	}
	/**
	 * @param shareStartDate the shareStartDate to set
	 */
	public void setShareStartDate(String shareStartDate) {
		this.shareStartDate = shareStartDate;
	}
	/**
	 * @return the shareEndDate
	 */
	public String getShareEndDate() {
		return shareEndDate;
	}
	/**
	 * @param shareEndDate the shareEndDate to set
	 */
	public void setShareEndDate(String shareEndDate) {
		this.shareEndDate = shareEndDate;
	}
	/**
	 * @return the shareStartTime
	 */
	public String getShareStartTime() {
		return shareStartTime;
	}
	/**
	 * @param shareStartTime the shareStartTime to set
	 */
	public void setShareStartTime(String shareStartTime) {
		this.shareStartTime = shareStartTime;
	}
	/**
	 * @return the shareEndTime
	 */
	public String getShareEndTime() {
		return shareEndTime;
	}
	/**
	 * @param shareEndTime the shareEndTime to set
	 */
	public void setShareEndTime(String shareEndTime) {
		this.shareEndTime = shareEndTime;
	}
	/**
	 * @return the shareMon
	 */
	public boolean isShareMon() {
		return shareMon;
	}
	/**
	 * @param shareMon the shareMon to set
	 */
	public void setShareMon(boolean shareMon) {
		this.shareMon = shareMon;
	}
	/**
	 * @return the shareTues
	 */
	public boolean isShareTues() {
		return shareTues;
	}
	/**
	 * @param shareTues the shareTues to set
	 */
	public void setShareTues(boolean shareTues) {
		this.shareTues = shareTues;
	}
	/**
	 * @return the shareWed
	 */
	public boolean isShareWed() {
		return shareWed;
	}
	/**
	 * @param shareWed the shareWed to set
	 */
	public void setShareWed(boolean shareWed) {
		this.shareWed = shareWed;
	}
	/**
	 * @return the shareThu
	 */
	public boolean isShareThu() {
		return shareThu;
	}
	/**
	 * @param shareThu the shareThu to set
	 */
	public void setShareThu(boolean shareThu) {
		this.shareThu = shareThu;
	}
	/**
	 * @return the shareFri
	 */
	public boolean isShareFri() {
		return shareFri;
	}
	/**
	 * @param shareFri the shareFri to set
	 */
	public void setShareFri(boolean shareFri) {
		this.shareFri = shareFri;
	}
	/**
	 * @return the shareSat
	 */
	public boolean isShareSat() {
		return shareSat;
	}
	/**
	 * @param shareSat the shareSat to set
	 */
	public void setShareSat(boolean shareSat) {
		this.shareSat = shareSat;
	}
	/**
	 * @return the shareSun
	 */
	public boolean isShareSun() {
		return shareSun;
	}
	/**
	 * @param shareSun the shareSun to set
	 */
	public void setShareSun(boolean shareSun) {
		this.shareSun = shareSun;
	}
	/**
	 * @return the shareLimit
	 */
	public int getShareLimit() {
		return shareLimit;
	}
	/**
	 * @param shareLimit the shareLimit to set
	 */
	public void setShareLimit(int shareLimit) {
		// Stored without any range check.
		this.shareLimit = shareLimit;
	}
	/**
	 * @return the timezone
	 */
	public String getTimezone() {
		return timezone;
	}
	/**
	 * @param timezone the timezone to set
	 */
	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}
	/**
	 * @return the shareCode1
	 */
	public boolean isShareCode1() {
		return shareCode1;
	}
	/**
	 * @param shareCode1 the shareCode1 to set
	 */
	public void setShareCode1(boolean shareCode1) {
		this.shareCode1 = shareCode1;
	}
	/**
	 * @return the shareCode2
	 */
	public boolean isShareCode2() {
		return shareCode2;
	}
	/**
	 * @param shareCode2 the shareCode2 to set
	 */
	public void setShareCode2(boolean shareCode2) {
		this.shareCode2 = shareCode2;
	}
	/**
	 * @return the shareCode3
	 */
	public boolean isShareCode3() {
		return shareCode3;
	}
	/**
	 * @param shareCode3 the shareCode3 to set
	 */
	public void setShareCode3(boolean shareCode3) {
		this.shareCode3 = shareCode3;
	}
	/**
	 * @return the latitude
	 */
	public double getLatitude() {
		return latitude;
	}
	/**
	 * @param latitude the latitude to set
	 */
	public void setLatitude(double latitude) {
		// Not range-checked. getDistance uses the value as stored.
		this.latitude = latitude;
	}
	/**
	 * @return the longitude
	 */
	public double getLongitude() {
		return longitude;
	}
	/**
	 * @param longitude the longitude to set
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

}
