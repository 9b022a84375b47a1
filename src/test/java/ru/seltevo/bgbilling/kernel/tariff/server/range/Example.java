/*
 * The caller's part, as a module writes it: a RangeManager subclass over an embedded H2 database
 * with the shipped schema, then a TariffOption marshalled to XML and back.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.Marshaller;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffWorkerContext;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.sql.PSCache;

public class Example
{
    /** A private in-memory database, with the shipped schema run on connect. */
    static final String URL = "jdbc:h2:mem:;INIT=RUNSCRIPT FROM 'classpath:sql/traffic_range.sql'";

    /**
     * A module's range manager: realtime, over the traffic_range table.
     */
    static class ModuleRangeManager
        extends RangeManager
    {
        ModuleRangeManager(final int moduleId)
            throws BGException
        {
            // This module id is the one a TrafficRangeEvent must be published under to reach this
            // manager's cache.
            super(moduleId, true);
            // Set after super returns; getTrafficRangeDao reads this field, and RangeManagerTest
            // overwrites it to make a query fail.
            tablename = "traffic_range";
        }

        @Override
        protected TrafficRangeDao getTrafficRangeDao(final ConnectionSet connectionSet)
        {
            // Each call builds a DAO with its own statement cache on the given connection; closing
            // the DAO closes only those statements.
            return new TrafficRangeDao(connectionSet, tablename);
        }
    }

    /**
     * Stores one row: contractId, treeNodeId, rangeKey, yy, mm, counter, amount, maxAmount.
     */
    static void store(final Connection con, final Object... row)
        throws SQLException
    {
        // A new statement per row, closed by try-with-resources. Passing fewer than eight values
        // leaves parameters unbound, and the update fails.
        try (PreparedStatement ps = con.prepareStatement(
                "MERGE INTO traffic_range VALUES (?, ?, ?, ?, ?, ?, ?, ?)"))
        {
            for (int i = 0; i < row.length; i++) {
                ps.setObject(i + 1, row[i]);
            }
            ps.executeUpdate();
        }
    }

    public static void main(final String[] args)
        throws Exception
    {
        final int moduleId = 1;
        final int contractId = 7;
        final long treeNodeId = 10;
        Calendar december = new GregorianCalendar(2026, Calendar.DECEMBER, 24);
        // Mode 0 with type 1: the period is the calendar's year * 100 + month, shifted left 24
        // bits, with mode 0 in bits 16 to 23 and type 1 in the low 16 bits.
        long key = TrafficRangeKey.getKey(0, 1, 0, 0, december);

        try (Connection con = DriverManager.getConnection(URL)) {
            // Two months of history for one counter: the earlier month holds amount 40, the later
            // one amount 90 with maximum 100.
            store(con, contractId, treeNodeId, key, 2026, 11, 2, 40L, 100L);
            store(con, contractId, treeNodeId, key, 2026, 12, 3, 90L, 100L);

            // The manager is made after the rows are stored and starts with an empty cache, so the
            // first read goes to the database.
            RangeManager manager = new ModuleRangeManager(moduleId);
            // The worker context queries through its own statement cache on the same connection.
            TariffWorkerContext ctx = new TariffWorkerContext(new PSCache(con));

            // Following RangeManagerTest, the later month's row is expected here: counter 3,
            // amount 90, maximum 100.
            System.out.println("current: " + manager.getRangedTraffic(ctx, contractId, treeNodeId, key));
            // For a date in the later month, the earlier month's row, with amount 40, is expected.
            System.out.println("previous month: "
                    + manager.getPrevMonthTraffic(december.getTime(), ctx, contractId, treeNodeId, key));
            // 5 fits under the maximum of 100, raising the cached amount from 90 to 95.
            System.out.println("added: " + manager.addRangedTraffic(ctx, contractId, treeNodeId, key,
                    100, 5, manager, null, null));
            // Mode 0 and type 1 with the same calendar give the key built above, so this adds to
            // the same counter; only 5 of the 25 fit.
            System.out.println("added by mode and type: " + manager.addRangedTraffic(ctx, contractId,
                    0, 0, treeNodeId, 0, 1, december, 100, 25, manager, null, null));
            // The counter is now at 100, so the expected result is 100 − 100 − 1 = −1.
            System.out.println("added at the maximum: " + manager.addRangedTraffic(ctx, contractId,
                    treeNodeId, key, 100, 5, manager, null, null));

            // The cached counter holds unsaved delta 5 + 5 = 10. So, as RangeManagerTest expects,
            // the event's delta 20 is added to the cached amount and its maximum 200 is taken,
            // while the cached counter and delta stay.
            EventProcessor.getInstance().publish(moduleId,
                    new TrafficRangeEvent(contractId, treeNodeId, key, 4, 120, 200, 20));
            // Read straight from the contract's cache entry, bypassing the database.
            TrafficRange cached = manager.getRangedTrafficEntry(contractId).map
                    .get(new TrafficRangeKey(treeNodeId, key));
            System.out.println("after the event: " + cached);

            // New values for the later month reach the table but not the cache until the refresh.
            store(con, contractId, treeNodeId, key, 2026, 12, 5, 60L, 150L);
            // With false, the cached counters are refreshed from the newest stored rows and keep
            // their unsaved delta, as RangeManagerTest expects.
            manager.updateCache(new ConnectionSet(con), false);
            // Prints the reference taken before the refresh; TrafficRangeDao.get writes into the
            // range it is given.
            System.out.println("after refresh: " + cached);
            // With true, the cache is cleared, so no contract is expected to remain.
            manager.updateCache(new ConnectionSet(con), true);
            System.out.println("contracts cached after clear: " + manager.rangedTrafficMap().size());
        }

        // TariffOption's own setters stay reachable after setId and setTitle in this chain, since
        // TariffOptionTest shows every setter returning the option itself.
        TariffOption option = new TariffOption().setId(3).setTitle("Night")
                .setDateFrom(december.getTime())
                .setContractLabels(Set.of(1, 2)).setDepends(Set.of(4)).setIncompatible(Set.of(5, 6))
                .setEnable(true);
        // The getters hand out the option's own collections, so adding through them changes the
        // option.
        option.getTariffIdSet().add(8);
        // The casts are needed because setId and setTitle are declared on IdTitle and return
        // IdTitle; TariffOptionActivateMode does not narrow them.
        option.getActivateModeList().addAll(Arrays.asList(
                (TariffOptionActivateMode)new TariffOptionActivateMode().setId(1).setTitle("month"),
                (TariffOptionActivateMode)new TariffOptionActivateMode().setId(2).setTitle("day")));

        JAXBContext context = JAXBContext.newInstance(TariffOption.class);
        Marshaller marshaller = context.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        StringWriter xml = new StringWriter();
        // The JAXBElement names the root element, so marshalling does not depend on a root
        // annotation on TariffOption.
        marshaller.marshal(new JAXBElement<>(new QName("tariffOption"), TariffOption.class, option), xml);
        System.out.println(xml);

        // Reading by declared type maps the root to a TariffOption whatever the element is called.
        TariffOption back = context.createUnmarshaller()
                .unmarshal(new StreamSource(new StringReader(xml.toString())), TariffOption.class).getValue();
        System.out.println("read back: id=" + back.getId() + "; title=" + back.getTitle()
                + "; dateFrom=" + back.getDateFrom() + "; depends=" + back.getDepends()
                + "; incompatible=" + back.getIncompatible() + "; modes="
                + back.getActivateModeList().size());
    }
}
