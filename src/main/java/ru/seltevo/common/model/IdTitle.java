/*
 * JAXB-mappable pair of an id and a title, the base of named beans. Setters return this, so
 * subclasses can narrow the return type and be built by chained calls.
 */
package ru.seltevo.common.model;

import jakarta.xml.bind.annotation.XmlAttribute;

public class IdTitle
{
    private int id;
    private String title;

    public IdTitle()
    {
    }

    @XmlAttribute
    public int getId()
    {
        return id;
    }

    @XmlAttribute
    public String getTitle()
    {
        return title;
    }

    public IdTitle setId(int id)
    {
        this.id = id;
        return this;
    }

    public IdTitle setTitle(String title)
    {
        this.title = title;
        return this;
    }
}
