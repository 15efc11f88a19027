package it.qualebex.qualebex.core.models.content.details;

import org.json.JSONObject;

/**
 * A content's named attributes: the "attributes" object of the content's JSON, name to value.
 */
public class Attributes
{
    private final JSONObject attributes;

    public Attributes(JSONObject content)
    {
        JSONObject named = content.optJSONObject("attributes");
        attributes = named == null ? new JSONObject() : named;
    }

    public boolean hasName(String name)
    {
        return attributes.has(name);
    }

    public String getStringByName(String name)
    {
        return attributes.optString(name, "");
    }
}
