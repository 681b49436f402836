/*
 * Runs an external program described by ExSheetParams, blocking the caller until it exits, and
 * returns the exit code as text, e.g. "0". A fresh ProcessHandler listens to the NuProcess run,
 * supplies the exit code and any stderr, and failures of any kind become InfrastructureException.
 * The method is synchronized on the instance.
 */
package com.midanix.tcap.gui.tools.exam;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.tcap.gui.misc.ProcessHandler;
import com.zaxxer.nuprocess.NuProcessBuilder;

import java.util.List;

public class RunTCapAs {
    
    public String execProgram(final List<String> lista) {
        
        synchronized (this) {
            try {
                NuProcessBuilder builder = new NuProcessBuilder(lista);
                
                ProcessHandler handler = new ProcessHandler();
                
                builder.setProcessListener(handler);
                builder.start();
                
                // this thread will wait for all native threads to exit
                handler.waitForExit();
                
                int retorno = handler.getExitCode();
                // Stderr is read only after exit and printed only when non-empty; the exit code
                // alone does not decide whether it shows.
                if (!handler.getStderr().isEmpty()) {
                    System.err.println(handler.getStderr());
                }
                
                return String.valueOf(retorno);
            } catch (Exception e) {
                throw new InfrastructureException(e);
            }
        }
        
    }
    
    public String run(final ExSheetParams params) {
        
        return this.execProgram(params.getParamsList());
        
    }
    
    public static void main(final String[] args) {
        new RunTCapAs().run(new ExSheetParams());
    }
    
}
