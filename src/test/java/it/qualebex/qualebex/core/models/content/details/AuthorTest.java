/*
 * Checks Author, built from a content JSON and its Attributes, under Robolectric so that
 * android.os.Parcel works. One case has a user object win over author for id and picture. In
 * another, an author matching the Autore attribute gets a host-dependent magazine URL and survives
 * a parcel round trip. The last has the name fall back to the attribute or Redazione.
 */
package it.qualebex.qualebex.core.models.content.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthorTest {

    /**
     * An unclosed prefix: each test appends the attributes object and the final closing brace. The
     * single quotes rely on the lenient JSON parser accepting them.
     */
    private static final String AUTHOR = "{'author': {'title': 'Ada Rossi', 'image': 'ada.png'}, 'attributes': ";

    private static Author author(String host, String json) throws Exception {
        JSONObject content = new JSONObject(json);
        return new Author(host, content, new Attributes(content));
    }

    @Test
    public void userObjectWinsOverAuthor() throws Exception {
        Author author = author("", "{'user': {'id': '7', 'title': 'Bea', 'image': 'bea.png'}, 'author': {}}");
        assertEquals("7", author.getId());
        assertEquals("bea.png", author.getPictureUrl());
        assertNull(author.getMagazineUrl());
    }

    @Test
    public void authorMatchingTheAttributeTakesTheHostsAvatarAndParcels() throws Exception {
        String json = AUTHOR + "{'Autore': 'ada rossi'}}";
        // The attribute 'ada rossi' matches the title 'Ada Rossi' though only case differs, and
        // with this host the magazine URL is TODAY_MAGAZINE_URL.
        assertEquals(Author.TODAY_MAGAZINE_URL, author("https://www.portal.example/n", json).getMagazineUrl());
        Parcel parcel = Parcel.obtain();
        author("", json).writeToParcel(parcel, 0);
        // Rewinds the parcel, otherwise createFromParcel would start reading after the written
        // data.
        parcel.setDataPosition(0);
        Author copy = Author.CREATOR.createFromParcel(parcel);
        assertEquals("Ada Rossi", copy.getName());
        assertEquals("ada.png", copy.getPictureUrl());
        // Built with an empty host, the parcelled author carries this avatar URL rather than
        // TODAY_MAGAZINE_URL.
        assertEquals("https://media.example/~shared/images/v2015/avatars/network-localpaper.png",
                copy.getMagazineUrl());
    }

    @Test
    public void fallbackIsTheAttributeOrRedazione() throws Exception {
        Author unnamed = author("", AUTHOR + "{}}");
        // With no Autore attribute, the author's own title and image are not used: the name is
        // Redazione and the picture is MAGAZINE_URL.
        assertEquals("Redazione", unnamed.getName());
        assertEquals(Author.MAGAZINE_URL, unnamed.getPictureUrl());
        // An attribute that does not match the title becomes the name.
        assertEquals("Bea", author("", AUTHOR + "{'Autore': 'Bea'}}").getName());
    }
}
