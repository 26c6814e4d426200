/*
 * Serves a GET endpoint at /starter/monitor/memory that reads the running JVM through the platform
 * management beans and returns an ordered map, which Spring serializes as the response body. The
 * map holds the current and start times, then heap, old-generation pool and non-heap usage in
 * megabytes, then the live thread count, then per-collector counts and times. Nothing is cached
 * between calls, so each request reads fresh values.
 */
package net.zenviren.modulestarter.controller;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.zenviren.common.util.TimeUtil;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/starter/monitor")
public class MonitorController
{
    @GetMapping("/memory")
    public Map memory()
    {
        // Every byte figure is divided by this using long integer division, so results truncate.
        // For example, 1,610,612,736 bytes becomes 1536, and a max of -1, which the management API
        // reports when no limit is defined, becomes 0.
        int byteToMb = 1024 * 1024;

        // LinkedHashMap keeps the insertion order below as the key order of the serialized
        // response.
        Map remap = new LinkedHashMap<>();
        remap.put("time", TimeUtil.format(new Date()));
        remap.put("startTime", TimeUtil.format(ManagementFactory.getRuntimeMXBean().getStartTime()));


        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();

        Map heap = new LinkedHashMap<>();
        heap.put("max", heapMemoryUsage.getMax() / byteToMb);
        heap.put("used", heapMemoryUsage.getUsed() / byteToMb);
        heap.put("commited", heapMemoryUsage.getCommitted() / byteToMb);
        heap.put("init", heapMemoryUsage.getInit() / byteToMb);
        remap.put("heap", heap);

        List<MemoryPoolMXBean> memoryPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans();
        for (MemoryPoolMXBean mp : memoryPoolMXBeans)
        {
            // Only a memory pool with exactly this name is reported, keyed by that pool name. When
            // the running JVM has no pool of that name, the key is simply absent from the
            // response.
            if ("PS Old Gen".equals(mp.getName()))
            {
                MemoryUsage usage = mp.getUsage();
                Map old = new LinkedHashMap<>();
                old.put("max", usage.getMax() / byteToMb);
                old.put("used", usage.getUsed() / byteToMb);
                old.put("commited", usage.getCommitted() / byteToMb);
                old.put("init", usage.getInit() / byteToMb);
                remap.put(mp.getName(), old);
            }
        }


        MemoryUsage nonHeapMemoryUsage = memoryMXBean.getNonHeapMemoryUsage();
        Map nonheap = new LinkedHashMap<>();
        nonheap.put("max", nonHeapMemoryUsage.getMax() / byteToMb);
        nonheap.put("used", nonHeapMemoryUsage.getUsed() / byteToMb);
        nonheap.put("commited", nonHeapMemoryUsage.getCommitted() / byteToMb);
        nonheap.put("init", nonHeapMemoryUsage.getInit() / byteToMb);
        remap.put("nonheap", nonheap);


        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        Map thread = new LinkedHashMap<>();
        thread.put("threadCount", threadMXBean.getThreadCount());
        remap.put("thread", thread);


        List<GarbageCollectorMXBean> gcList = ManagementFactory.getGarbageCollectorMXBeans();
        Map gc = new LinkedHashMap<>();
        for (GarbageCollectorMXBean gcMBean : gcList)
        {
            Map m = new LinkedHashMap<>();
            // Count and accumulated time in milliseconds since JVM start, keyed by each
            // collector's own name, so the key set depends on which collectors the JVM runs.
            m.put("gcCount", gcMBean.getCollectionCount());
            m.put("gcTime", gcMBean.getCollectionTime());
            gc.put(gcMBean.getName(), m);
        }
        remap.put("gc", gc);


        return remap;
    }
}
