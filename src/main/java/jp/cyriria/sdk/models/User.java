/*
 * Holds a user profile read from JSON as sixteen string fields. Each field is taken from the
 * snake_case form of its name. Every key must be present, or the constructor throws JSONException.
 * The empty constructor leaves all fields null.
 */
package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends Model {
	public String address;
	public String bio;
	public String birthday;
	public String bloodType;
	public String cityCode;
	public String coverImage;
	public String email;
	public String guid;
	public String firstName;
	public String gender;
	public String iconImage;
	public String lastName;
	public String locale;
	public String nickname;
	public String timezone;
	public String website;

	public User() {
	}

	public User(JSONObject data) throws JSONException {
		super(data);
		address = data.getString("address");
		bio = data.getString("bio");
		birthday = data.getString("birthday");
		// Two-word fields map to underscore keys, so blood_type fills bloodType, and the remaining
		// two-word fields follow the same pattern.
		bloodType = data.getString("blood_type");
		cityCode = data.getString("city_code");
		coverImage = data.getString("cover_image");
		email = data.getString("email");
		guid = data.getString("guid");
		firstName = data.getString("first_name");
		gender = data.getString("gender");
		iconImage = data.getString("icon_image");
		lastName = data.getString("last_name");
		locale = data.getString("locale");
		nickname = data.getString("nickname");
		timezone = data.getString("timezone");
		website = data.getString("website");
	}
}
