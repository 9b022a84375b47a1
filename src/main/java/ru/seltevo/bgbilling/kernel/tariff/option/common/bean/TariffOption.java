/*
 * Carries one tariff option as a JAXB-mappable bean. It holds the id and title inherited from
 * IdTitle, the tariffs the option applies to, and the option ids it depends on or is incompatible
 * with. It also holds a validity period, activation modes, enable and web-visibility flags,
 * contract-label filters, and free-text comment, description and config. Each setter stores the
 * given value or reference and returns this, so an instance is built by chaining calls. Getters
 * hand out the held collections themselves, so changes made through them alter the option.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlList;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Tied;

/**
 * Lists IdTitle so that a JAXB context built for this class also knows the parent type.
 */
@XmlSeeAlso(IdTitle.class)
public class TariffOption
    extends IdTitle
    implements Tied
{
    private Set<Integer> tariffIdSet;
    private Set<Integer> contractLabels;
    private Set<Integer> depends;
    private Set<Integer> incompatible;
    private Date dateFrom;
    private Date dateTo;
    private List<TariffOptionActivateMode> activateModeList;
    private boolean enable;
    private boolean hideForWeb;
    private String comment;
    private String description;
    private String config;
    private Set<Integer> hideForContractLabels;
    private int hideForContractGroupsMode;

    /**
     * Only the tariff id set and the mode list start as empty collections. contractLabels,
     * depends, incompatible and hideForContractLabels stay null until set, so readers must allow
     * null for them.
     */
    public TariffOption()
    {
        super();
        tariffIdSet = new HashSet<Integer>();
        activateModeList = new ArrayList<TariffOptionActivateMode>();
    }

    /**
     * Serialized as a modeList element wrapping one item element per activation mode.
     */
    @XmlElementWrapper(name = "modeList")
    @XmlElements({ @XmlElement(name = "item") })
    public List<TariffOptionActivateMode> getActivateModeList()
    {
        return activateModeList;
    }

    @XmlAttribute
    public String getComment()
    {
        return comment;
    }

    public String getConfig()
    {
        return config;
    }

    @XmlAttribute
    public Set<Integer> getContractLabels()
    {
        return contractLabels;
    }

    @XmlAttribute
    public Date getDateFrom()
    {
        return dateFrom;
    }

    @XmlAttribute
    public Date getDateTo()
    {
        return dateTo;
    }

    @Override
    @XmlList
    @XmlElement
    public Set<Integer> getDepends()
    {
        return depends;
    }

    public String getDescription()
    {
        return description;
    }

    @XmlAttribute
    public int getHideForContractGroupsMode()
    {
        return hideForContractGroupsMode;
    }

    @XmlAttribute
    public Set<Integer> getHideForContractLabels()
    {
        return hideForContractLabels;
    }

    /**
     * Also required by Tied, and mapped the same way as depends.
     */
    @Override
    @XmlList
    @XmlElement
    public Set<Integer> getIncompatible()
    {
        return incompatible;
    }

    @XmlList
    @XmlElement
    public Set<Integer> getTariffIdSet()
    {
        return tariffIdSet;
    }

    @XmlAttribute
    public boolean isEnable()
    {
        return enable;
    }

    @XmlAttribute
    public boolean isHideForWeb()
    {
        return hideForWeb;
    }

    /**
     * Keeps the caller's list object itself, replacing the one made in the constructor; passing
     * null leaves the field null.
     */
    public TariffOption setActivateModeList(List<TariffOptionActivateMode> activateModeList)
    {
        this.activateModeList = activateModeList;
        return this;
    }

    public TariffOption setComment(String comment)
    {
        this.comment = comment;
        return this;
    }

    public TariffOption setConfig(String config)
    {
        this.config = config;
        return this;
    }

    public TariffOption setContractLabels(Set<Integer> contractLabels)
    {
        this.contractLabels = contractLabels;
        return this;
    }

    public TariffOption setDateFrom(Date dateFrom)
    {
        this.dateFrom = dateFrom;
        return this;
    }

    public TariffOption setDateTo(Date dateTo)
    {
        this.dateTo = dateTo;
        return this;
    }

    public TariffOption setDepends(Set<Integer> depends)
    {
        this.depends = depends;
        return this;
    }

    public TariffOption setDescription(String description)
    {
        this.description = description;
        return this;
    }

    public TariffOption setEnable(boolean enable)
    {
        this.enable = enable;
        return this;
    }

    public TariffOption setHideForContractGroupsMode(int hideForContractGroupsMode)
    {
        this.hideForContractGroupsMode = hideForContractGroupsMode;
        return this;
    }

    public TariffOption setHideForContractLabels(Set<Integer> hideForContractLabels)
    {
        this.hideForContractLabels = hideForContractLabels;
        return this;
    }

    public TariffOption setHideForWeb(boolean hideForWeb)
    {
        this.hideForWeb = hideForWeb;
        return this;
    }

    /**
     * Delegates to IdTitle and narrows the return type, so the id can be set inside a setter
     * chain.
     */
    @Override
    public TariffOption setId(int id)
    {
        super.setId(id);
        return this;
    }

    public TariffOption setIncompatible(Set<Integer> incompatible)
    {
        this.incompatible = incompatible;
        return this;
    }

    public TariffOption setTariffIdSet(Set<Integer> tariffIdSet)
    {
        this.tariffIdSet = tariffIdSet;
        return this;
    }

    /**
     * Same narrowing as setId, applied to the title.
     */
    @Override
    public TariffOption setTitle(String title)
    {
        super.setTitle(title);
        return this;
    }
}
