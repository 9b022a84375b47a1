/*
 * Checks two things about TariffOption. Its chained setters must return the option itself and keep
 * the caller's collections rather than copies. A JAXB round trip must restore every attribute, id
 * set and activation mode.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;

import org.junit.jupiter.api.Test;

class TariffOptionTest
{
    @Test
    void chainedSettersKeepTheCallersCollections()
    {
        // Wrapped in a HashSet because Set.of is immutable and the test adds to this set through
        // the option below.
        Set<Integer> depends = new HashSet<>(Set.of(4));
        TariffOption option = new TariffOption();
        // One assertSame proves that every setter in the chain returns the option itself.
        assertSame(option, option.setId(3).setTitle("Night").setDepends(depends).setEnable(true));
        // The option must keep the caller's set, not a copy of it.
        assertSame(depends, option.getDepends());

        // Adding through the getter must show up in the caller's set, since the two are one
        // object.
        option.getDepends().add(5);
        // A new option must already hold a mutable mode list, and it is empty, since one add
        // leaves its size at 1.
        option.getActivateModeList().add(new TariffOptionActivateMode());
        assertEquals(Set.of(4, 5), depends);
        assertEquals(1, option.getActivateModeList().size());
        assertEquals(3, option.getId());
        assertEquals("Night", option.getTitle());
    }

    @Test
    void xmlRoundTripKeepsAttributesListsAndModes()
        throws Exception
    {
        // The test only compares the dates read back with these, so their exact values do not
        // matter to it.
        TariffOption option = new TariffOption().setId(3).setTitle("Night")
                .setDateFrom(new Date(1796083200000L)).setDateTo(new Date(1798675200000L))
                .setContractLabels(Set.of(1, 2)).setHideForContractLabels(Set.of(9))
                .setDepends(Set.of(4)).setIncompatible(Set.of(5, 6))
                .setTariffIdSet(Set.of(8)).setHideForWeb(true).setConfig("a=1");
        option.setActivateModeList(List.of(
                (TariffOptionActivateMode)new TariffOptionActivateMode().setId(1).setTitle("month"),
                (TariffOptionActivateMode)new TariffOptionActivateMode().setId(2).setTitle("day")));

        JAXBContext context = JAXBContext.newInstance(TariffOption.class);
        StringWriter xml = new StringWriter();
        // The JAXBElement supplies the root element name, so marshalling does not depend on a root
        // annotation on TariffOption.
        context.createMarshaller().marshal(
                new JAXBElement<>(new QName("tariffOption"), TariffOption.class, option), xml);
        // Unmarshalling by declared type reads the root as a TariffOption whatever the element is
        // called.
        TariffOption back = context.createUnmarshaller()
                .unmarshal(new StreamSource(new StringReader(xml.toString())), TariffOption.class)
                .getValue();

        assertEquals(3, back.getId());
        assertEquals("Night", back.getTitle());
        assertEquals(option.getDateFrom(), back.getDateFrom());
        assertEquals(option.getDateTo(), back.getDateTo());
        assertEquals(Set.of(1, 2), back.getContractLabels());
        assertEquals(Set.of(9), back.getHideForContractLabels());
        assertEquals(Set.of(4), back.getDepends());
        assertEquals(Set.of(5, 6), back.getIncompatible());
        assertEquals(Set.of(8), back.getTariffIdSet());
        assertEquals(true, back.isHideForWeb());
        assertEquals("a=1", back.getConfig());
        assertEquals(2, back.getActivateModeList().size());
        // Checking the second mode shows that both the order and the content of the list survive.
        assertEquals(2, back.getActivateModeList().get(1).getId());
        assertEquals("day", back.getActivateModeList().get(1).getTitle());
    }
}
