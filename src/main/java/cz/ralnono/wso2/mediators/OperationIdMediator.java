/*
 * Tags each message with an operation id built from the current epoch milliseconds, zero-padded to
 * 13 digits, followed by a 4-digit counter, and stores it as a message context property. The
 * counter is shared by every instance, so ids from the same millisecond differ by their last four
 * digits.
 */
package cz.ralnono.wso2.mediators;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntUnaryOperator;

import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseLog;
import org.apache.synapse.mediators.AbstractMediator;

public class OperationIdMediator extends AbstractMediator {

    private String prefix;
    private String address;
    /**
     * Static and atomic, so all mediator instances and threads draw from one counter without
     * handing out the same value twice in a cycle.
     */
    private static AtomicInteger sequence = new AtomicInteger(0);

    @Override
    public boolean mediate(MessageContext context) {

        SynapseLog synLog = getLog(context);

        if (synLog.isTraceOrDebugEnabled()) {
            synLog.traceOrDebug("Start : OperationIdMediator");
        }

        Map<String, String> parameters = new HashMap<>();
        parameters.put("prefix", prefix);

        // generate id
        IntUnaryOperator inc = (x) -> {
            // Keeps the counter within 0..9999 so it fits four digits, wrapping 9999 to 0.
            if (++x < 10000) {
                return x;
            } else {
                return 0;
            }
        };

        // Returns the value before the update, so the first call yields 0.
        int seq = sequence.getAndUpdate(inc);
        long time = new Date().getTime();

        String operId = "error";
        try {
            // For example, time 123 and seq 7 give "00000000001230007".
            operId = String.format("%013d%04d", time, seq);
        } catch (Exception e) {
            synLog.error("Error calling operationId rest service " + e);
            return false;
        }

        // Later mediators read the generated id under this property name.
        context.setProperty("OperationIdMediatorResult", operId);
        synLog.traceOrDebug("OperationIdMediator :: generated = " + operId);

        if (synLog.isTraceOrDebugEnabled()) {
            synLog.traceOrDebug("End : OperationIdMediator");
        }

        return true;

    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }


    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }


}
