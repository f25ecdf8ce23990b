package com.galsanor.auctioneer.tools;

/**
 * What DocumentSignSender needs: the document id appended to Url, the key store file and its
 * password, and the form field name under which the signed file id is posted.
 */
public class DocumentSignSenderData {
	/**
	 * A plain holder: no field is checked or defaulted, and each getter returns null until its
	 * setter is called.
	 */
	String Id;
	String Password;
	String Path;
	String Name_fileId;
	String Url;

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		Id = id;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String password) {
		Password = password;
	}

	public String getPath() {
		return Path;
	}

	public void setPath(String path) {
		Path = path;
	}

	public String getName_fileId() {
		return Name_fileId;
	}

	public void setName_fileId(String name_fileId) {
		Name_fileId = name_fileId;
	}

	public String getUrl() {
		return Url;
	}

	public void setUrl(String url) {
		Url = url;
	}
}
