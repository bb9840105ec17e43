/*
 * Tests an ID mediator by running it against fresh Axis2 message contexts and reading the string
 * it stores under OperationIdMediatorResult. One test builds a main sequence from XML and runs it
 * twice; the other alternates two separately created instances. Both expect 17 digits: a 13-digit
 * millisecond time, then a 4-digit counter that rises by one per message and returns to 0 after
 * 9999.
 */
package cz.ralnono.wso2.mediators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.config.xml.XMLConfigurationBuilder;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.Axis2SynapseEnvironment;
import org.junit.Test;

/**
 * Runs the mediator in Synapse's own engine.
 */
public class OperationIdMediatorTest {

    /**
     * Each call gets a new context, so no property carries over between messages; the test fails
     * unless mediate returns true.
     */
    private static String mediate(Mediator mediator, SynapseConfiguration config) {
        MessageContext context = new Axis2MessageContext(new org.apache.axis2.context.MessageContext(),
                config, new Axis2SynapseEnvironment(config));
        assertTrue(mediator.mediate(context));
        return (String) context.getProperty("OperationIdMediatorResult");
    }

    @Test
    public void sequenceGivesEachMessageItsOwnId() throws Exception {
        String xml = "<definitions xmlns=\"http://ws.apache.org/ns/synapse\"><sequence name=\"main\">"
                + "<class name=\"cz.ralnono.wso2.mediators.OperationIdMediator\">"
                + "<property name=\"prefix\" value=\"op\"/></class></sequence></definitions>";
        SynapseConfiguration config = XMLConfigurationBuilder.getConfiguration(
                new ByteArrayInputStream(xml.getBytes()), new Properties());
        long before = System.currentTimeMillis();
        String first = mediate(config.getMainSequence(), config);
        String second = mediate(config.getMainSequence(), config);
        long after = System.currentTimeMillis();
        assertTrue(first.matches("\\d{17}") && second.matches("\\d{17}"));
        // Digits 0–12 are read as epoch milliseconds, so each ID must fall inside the window timed
        // around both calls.
        assertTrue(before <= Long.parseLong(first.substring(0, 13)));
        assertTrue(Long.parseLong(second.substring(0, 13)) <= after);
        // For example 0042 then 0043, or 9999 then 0000 through the modulo.
        assertEquals((Integer.parseInt(first.substring(13)) + 1) % 10000, Integer.parseInt(second.substring(13)));
    }

    @Test
    public void counterIsSharedAndWrapsAfter9999() {
        SynapseConfiguration config = new SynapseConfiguration();
        Mediator[] mediators = {new OperationIdMediator(), new OperationIdMediator()};
        int previous = Integer.parseInt(mediate(mediators[0], config).substring(13));
        // From any starting counter, 10000 steps reach 9999 and wrap at least once.
        for (int i = 1; i <= 10000; i++) {
            int counter = Integer.parseInt(mediate(mediators[i % 2], config).substring(13));
            assertEquals(previous == 9999 ? 0 : previous + 1, counter);
            previous = counter;
        }
    }
}
