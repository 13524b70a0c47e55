// Stand-in for a JVM that runs the EM4J agent: it registers the MBean
// com.vmware.em4j:type=Em4jInfo with the versions given on its command line,
// prints "ready", then waits until it is killed. Start it with:
//   java stubs/Em4jAgent.java AGENT_VERSION MINIMUM_UI_VERSION MINIMUM_CGC_VERSION
import java.lang.management.ManagementFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public class Em4jAgent {
    public interface Em4jInfoMBean {
        String getAgentVersion();
        String getMinimumUIVersion();
        String getMinimumCGCVersion();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Usage: AGENT_VERSION MINIMUM_UI_VERSION MINIMUM_CGC_VERSION");
            System.exit(1);
        }
        Em4jInfoMBean info = new Em4jInfoMBean() {
            public String getAgentVersion() { return args[0]; }
            public String getMinimumUIVersion() { return args[1]; }
            public String getMinimumCGCVersion() { return args[2]; }
        };
        ManagementFactory.getPlatformMBeanServer().registerMBean(
                new StandardMBean(info, Em4jInfoMBean.class), new ObjectName("com.vmware.em4j:type=Em4jInfo"));
        System.out.println("ready");
        Thread.sleep(Long.MAX_VALUE);
    }
}
