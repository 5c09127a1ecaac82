package com.BravaTec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The web workers of the main page. Each one runs in a WorkerService of its own process,
 * taken from a pool of service classes (one for each worker process in the manifest).
 */
public class WorkerManager {
    private final ArrayList<Class> freeServices = new ArrayList<Class>(Arrays.asList(
            WorkerService.Worker1.class, WorkerService.Worker2.class, WorkerService.Worker3.class));
    private final HashMap<Integer, IDWebWorker> workers = new HashMap<Integer, IDWebWorker>();
    private int lastWorkerID = 0;

    /**
     * Starts a worker for the script; null when none is free
     */
    public IDWebWorker StartWorker(String url) {
        if (freeServices.isEmpty())
            return null;
        try {
            IDWebWorker w = new IDWebWorker((AppActivity) Glb.theApp, ++lastWorkerID, freeServices.remove(0), url);
            workers.put(w.workerID, w);
            return w;
        } catch (Exception e) {
            Glb.DLog("[WorkerManager::StartWorker] " + e.getLocalizedMessage());
            return null;
        }
    }

    public boolean StopWorker(int workerID) {
        IDWebWorker w = workers.remove(workerID);
        if (w == null)
            return false;
        freeServices.add(w.StopService(true));
        return true;
    }

    public void SendMessageToWorker(int workerID, String json) {
        IDWebWorker w = workers.get(workerID);
        if (w != null)
            w.SendMessageToService(json);
    }

    /**
     * Stops every worker
     */
    public void Terminate() {
        for (Integer id : new ArrayList<Integer>(workers.keySet()))
            StopWorker(id);
    }
}
