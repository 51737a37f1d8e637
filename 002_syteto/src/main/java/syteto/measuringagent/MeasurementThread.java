/*
 * Background loop that measures all active catalog items once per measurement interval, handing
 * them to AgentServer.setMeasuredValues. The flag set by shutdown, a thread interrupt, an
 * interrupted sleep, or any Exception or Error ends the loop.
 */
package syteto.measuringagent;

import syteto.femtowebserver.lib.Stdout;

/**
 * Measurement Thread
 **/ 
 class MeasurementThread extends Thread {
    
    private boolean shutdown = false;
    
    //=========================================================================
    void shutdown() {
        shutdown = true;
    }
        
    //=========================================================================
    public void run() {
        Stdout.log("measurement thread started");
        try {
            while (true) {
                if (shutdown) {
                    break;
                }

                if (isInterrupted()) {
                    break;
                }
                    
                long startTime = System.currentTimeMillis();

                Stdout.log("measurement started ...");
                CatalogItem[] catalogArray = AgentServer.getCatalog().getActiveItemList();
                AgentServer.agentServerInstance.setMeasuredValues(catalogArray);
                long deltaTime = System.currentTimeMillis() - startTime;
                Stdout.log("... measurement done");

                // Measurement time is subtracted so cycles start one interval apart: interval 5
                // with a 1200 ms measurement sleeps 3800 ms. If measuring takes the whole interval
                // or longer, the next cycle starts at once. The interval is read again every
                // cycle, so a change takes effect at the next sleep.
                long sleepTime = (AgentServer.getMeasurementInterval() * 1000) - deltaTime;
                if (sleepTime > 0) {
                    try {
                        sleep(sleepTime);
                    } catch (InterruptedException e) {
                        // An interrupted sleep ends the loop at the shutdown check on the next
                        // pass.
                        shutdown = true;
                    }
                }
            }
        } catch (Exception e) {
            Stdout.log("measurement thread aborted: " + e);
        } catch (Error e) {
            Stdout.log("measurement thread aborted: " + e);
        }
        
        Stdout.log("measurement thread stopped");
    }
 
}
