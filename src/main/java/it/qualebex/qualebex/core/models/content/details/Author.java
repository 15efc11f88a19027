/*
 * Builds a content item's author from its JSON and attributes, and carries name, picture URL and
 * magazine URL through Android parcels. The JSON constructor first tries a "user" object, then an
 * "author" object whose title matches the "Autore" attribute. If neither applies, it uses the
 * attribute or "Redazione" with a default avatar as the picture. Only three fields are parcelled,
 * so authorId and authorUrl come back null after a round trip.
 */
package it.qualebex.qualebex.core.models.content.details;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Author
    implements Parcelable
{
    public static final Parcelable.Creator<Author> CREATOR = new Parcelable.Creator<Author>() {

        @Override
        public final Author createFromParcel(Parcel source)
        {
            return new Author(source);
        }

        @Override
        public final Author[] newArray(int size)
        {
            return new Author[size];
        }

    };
    /**
     * Assigned in the static block at the end: "LocalPaper".toLowerCase() gives "localpaper", so
     * the value ends in "network-localpaper.png".
     */
    public static final String MAGAZINE_URL;
    public static final String TODAY_MAGAZINE_URL = "https://media.example/~shared/images/v2015/avatars/network-hub.png";
    public String authorId;
    public String authorUrl;
    public String magazineUrl;
    public final String name;
    public final String pictureUrl;

    /**
     * Reads in exactly the order writeToParcel writes: name, pictureUrl, magazineUrl; authorId and
     * authorUrl stay null.
     */
    public Author(Parcel parcel)
    {
        name = parcel.readString();
        pictureUrl = parcel.readString();
        magazineUrl = parcel.readString();
    }

    public Author(String url, JSONObject json, Attributes attributes)
    {
        // url is used only for the host check, which picks the avatar that stands in for a missing
        // picture.
        String avatarUrl;
        // url must not be null, or contains throws NullPointerException before any field is set.
        if (url.contains("https://www.portal.example"))
            avatarUrl = TODAY_MAGAZINE_URL;
        else
            avatarUrl = MAGAZINE_URL;
        JSONObject user = json.optJSONObject("user");
        if (user != null)
        {
            // The "user" branch never sets magazineUrl, so it stays null; missing keys become "".
            authorId = user.optString("id", "");
            name = user.optString("title", "");
            pictureUrl = user.optString("image", "");
            authorUrl = user.optString("uri", "");
        } else
        {
            // The "Autore" attribute, empty when that attribute is absent.
            String authorName = "";
            if (attributes.hasName("Autore"))
                authorName = attributes.getStringByName("Autore");
            JSONObject author = json.optJSONObject("author");
            // The "author" object is only used when its title matches the "Autore" attribute
            if (author != null && author.optString("title", "").toLowerCase().equals(authorName.toLowerCase()))
            {
                // The match ignores case, so title "Sport" matches attribute "SPORT"; with no
                // attribute, only an author whose title is empty or missing matches.
                name = author.optString("title", "");
                pictureUrl = author.optString("image", "");
                magazineUrl = avatarUrl;
                authorUrl = author.optString("uri", "");
            } else
            {
                // In this fallback authorId, authorUrl and magazineUrl stay null and the avatar
                // stands in as the picture.
                if (authorName.isEmpty())
                    authorName = "Redazione";
                name = authorName;
                pictureUrl = avatarUrl;
            }
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public String getAuthorUrl()
    {
        return authorUrl;
    }

    public String getId()
    {
        return authorId;
    }

    public String getMagazineUrl()
    {
        return magazineUrl;
    }

    public String getName()
    {
        return name;
    }

    public String getPictureUrl()
    {
        return pictureUrl;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // The write order must match the Parcel constructor's read order, or fields are swapped on
        // reading.
        parcel.writeString(name);
        parcel.writeString(pictureUrl);
        parcel.writeString(magazineUrl);
    }

    static 
    {
        StringBuilder stringbuilder = new StringBuilder("https://media.example/~shared/images/v2015/avatars/network-");
        stringbuilder.append("LocalPaper".toLowerCase());
        stringbuilder.append(".png");
        MAGAZINE_URL = stringbuilder.toString();
    }
}
