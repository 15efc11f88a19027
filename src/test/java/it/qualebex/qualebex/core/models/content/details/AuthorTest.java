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

    private static final String AUTHOR = "{'author': {'title': 'Ada Rossi', 'image': 'ada.png', 'uri': '/ada'}";

    private static Author author(String host, String json) throws Exception {
        JSONObject content = new JSONObject(json);
        return new Author(host, content, new Attributes(content));
    }

    @Test
    public void userObjectWinsOverAuthor() throws Exception {
        Author author = author("https://www.portal.example/n/1", "{'user': {'id': '7', 'title': 'Bea',"
                + " 'image': 'bea.png', 'uri': '/bea'}, 'author': {'title': 'Ada'}}");
        assertEquals("7", author.getId());
        assertEquals("Bea", author.getName());
        assertEquals("bea.png", author.getPictureUrl());
        assertEquals("/bea", author.getAuthorUrl());
        assertNull(author.getMagazineUrl());
    }

    @Test
    public void authorMatchingTheAttributeTakesTheHostsAvatar() throws Exception {
        String json = AUTHOR + ", 'attributes': {'Autore': 'ada rossi'}}";
        Author local = author("https://local.example/n/1", json);
        assertEquals("Ada Rossi", local.getName());
        assertEquals("ada.png", local.getPictureUrl());
        assertEquals("/ada", local.getAuthorUrl());
        assertEquals("https://media.example/~shared/images/v2015/avatars/network-localpaper.png",
                local.getMagazineUrl());
        assertEquals(Author.TODAY_MAGAZINE_URL, author("https://www.portal.example/n/1", json).getMagazineUrl());
    }

    @Test
    public void fallbackIsTheAttributeOrRedazione() throws Exception {
        Author unnamed = author("https://local.example/n/1", AUTHOR + "}");
        assertEquals("Redazione", unnamed.getName());
        assertEquals(Author.MAGAZINE_URL, unnamed.getPictureUrl());
        assertNull(unnamed.getMagazineUrl());
        Author other = author("https://local.example/n/1", AUTHOR + ", 'attributes': {'Autore': 'Bea'}}");
        assertEquals("Bea", other.getName());
        assertNull(other.getAuthorUrl());
    }

    @Test
    public void parcelKeepsNamePictureAndMagazine() throws Exception {
        Author author = author("https://local.example/n/1", AUTHOR + ", 'attributes': {'Autore': 'Ada Rossi'}}");
        Parcel parcel = Parcel.obtain();
        author.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Author copy = Author.CREATOR.createFromParcel(parcel);
        assertEquals("Ada Rossi", copy.getName());
        assertEquals("ada.png", copy.getPictureUrl());
        assertEquals(Author.MAGAZINE_URL, copy.getMagazineUrl());
        assertNull(copy.getAuthorUrl());
    }
}
