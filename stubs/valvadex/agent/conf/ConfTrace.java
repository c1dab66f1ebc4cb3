// Stand-in for the valvadex agent's ConfTrace (a host, not here): settings with defaults.
package valvadex.agent.conf;

public class ConfTrace {

    public static String trace_kafka_name_producer = "KafkaProducer";
}
