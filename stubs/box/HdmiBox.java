/*
 * Each box binds its own server socket in start, joins the static BOXES list that the one
 * discovery socket per process reads, and hands each accepted connection to serve on its own
 * daemon thread. serve reads a head up to the blank line, reads CONTENT-LENGTH bytes of body, and
 * records the command in commands before replying. answer builds the reply while holding the box's
 * lock, using the volatile settings that reset restores from the default fields. A PLAY request
 * ends command handling on that connection, because stream keeps writing frames until a write
 * fails.
 */
package box;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the HDMI streaming box, on loopback only. UDP 20000 answers discovery for every box
 * of this process (each reply sent from its box's own address); TCP 15380 speaks the text protocol
 * "COMMAND HDMI/1.0" (headers, blank line, KEY=VALUE body) and streams PLAY as framed H.264 and
 * AAC ADTS. Each box keeps its own model, hotspot, station and scan list.
 *
 * Run: java stubs/box/HdmiBox.java [--ip 127.0.0.1] [--ip 127.0.0.2] [--discovery 127.0.0.1]
 *      [--model NAME] [--ap-ssid S] [--ap-pass P] [--ap-chn C] [--network SSID:PASS:DBM]...
 */
public class HdmiBox {
    public static final int DISCOVERY_PORT = 20000;
    public static final int PORT = 15380;
    public static final String AP_NAME = "wlan0";
    public static final String STATION_NAME = "wlan1";
    private static final byte[] MARKER = {0x20, 0x05, 0x16, 0x20};
    /** One silent AAC-LC mono element: SCE, global gain 100, no bands, END. */
    private static final byte[] SILENT_AAC = {0x00, (byte) 0xC8, 0x00, 0x07};

    private static final List<HdmiBox> BOXES = new CopyOnWriteArrayList<>();
    private static DatagramSocket discovery;

    public final String ip;
    public int width = 320;
    public int height = 240;
    public int frameRate = 25;
    public int sampleRate = 44100;

    // starting settings, back in force after SYSTEM_RESET
    public String defaultModel = "HDMI-BOX";
    public String defaultApSsid = "HDMI_BOX_AP";
    public String defaultApPass = "12345678";
    public String defaultApChn = "6";
    public final Map<String, String[]> networks = new LinkedHashMap<>();

    public volatile String model;
    public volatile String apSsid;
    public volatile String apPass;
    public volatile String apChn;
    public volatile boolean apOn;
    public volatile String stationSsid = "";
    public volatile boolean stationConnected;
    public volatile int rebootCount;
    public final List<String> commands = new CopyOnWriteArrayList<>();
    private volatile boolean idrRequested;
    private ServerSocket server;

    public HdmiBox(String ip) {
        this.ip = ip;
        networks.put("HomeWiFi", new String[]{"12345678", "-45", "[4]"});
        networks.put("Office", new String[]{"office2021", "-65", "[4]"});
        networks.put("CafeFree", new String[]{"", "-75", "[0]"});
        networks.put("Neighbor", new String[]{"neighbor1", "-85", "[4]"});
    }

    public static void main(String[] args) throws Exception {
        List<String> ips = new ArrayList<>();
        String discoveryAddress = "127.0.0.1";
        Map<String, String> options = new LinkedHashMap<>();
        List<String> extraNetworks = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--ip": ips.add(args[i + 1]); break;
                case "--discovery": discoveryAddress = args[i + 1]; break;
                case "--network": extraNetworks.add(args[i + 1]); break;
                default: options.put(args[i], args[i + 1]);
            }
        }
        if (ips.isEmpty()) {
            ips.add("127.0.0.1");
        }
        for (String ip : ips) {
            HdmiBox box = new HdmiBox(ip);
            box.defaultModel = options.getOrDefault("--model", box.defaultModel) + (ips.size() > 1 ? "-" + (ips.indexOf(ip) + 1) : "");
            box.defaultApSsid = options.getOrDefault("--ap-ssid", box.defaultApSsid);
            box.defaultApPass = options.getOrDefault("--ap-pass", box.defaultApPass);
            box.defaultApChn = options.getOrDefault("--ap-chn", box.defaultApChn);
            for (String network : extraNetworks) {
                String[] parts = network.split(":", 3);
                box.networks.put(parts[0], new String[]{parts[1], parts.length > 2 ? parts[2] : "-50", parts[1].isEmpty() ? "[0]" : "[4]"});
            }
            box.start();
            System.out.println("box " + box.model + " at " + ip + ":" + PORT);
        }
        startDiscovery(discoveryAddress);
        System.out.println("discovery on " + discoveryAddress + ":" + DISCOVERY_PORT);
        Thread.currentThread().join();
    }

    /** Listens on TCP 15380 at this box's address with its starting settings. */
    public void start() throws IOException {
        reset();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(ip, PORT));
        BOXES.add(this);
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    daemon(() -> serve(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public void stop() throws IOException {
        BOXES.remove(this);
        server.close();
    }

    /** Answers {"MsgMagic":2021,"MsgType":0} at address:20000 for every running box. */
    public static synchronized void startDiscovery(String address) throws IOException {
        if (discovery != null) {
            return;
        }
        discovery = new DatagramSocket(new InetSocketAddress(address, DISCOVERY_PORT));
        daemon(() -> {
            byte[] buf = new byte[2048];
            while (true) {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                try {
                    discovery.receive(request);
                    String text = new String(buf, 0, request.getLength(), StandardCharsets.UTF_8);
                    if (!text.replace(" ", "").contains("\"MsgMagic\":2021")) {
                        continue;
                    }
                    for (HdmiBox box : BOXES) {
                        byte[] reply = ("{\"MsgMagic\":2021,\"MsgType\":1,\"ProductName\":\"" + box.model
                                + "\",\"IP\":\"" + box.ip + "\"}").getBytes(StandardCharsets.UTF_8);
                        try (DatagramSocket out = new DatagramSocket(new InetSocketAddress(box.ip, 0))) {
                            out.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                        }
                    }
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public synchronized void reset() {
        model = defaultModel;
        apSsid = defaultApSsid;
        apPass = defaultApPass;
        apChn = defaultApChn;
        apOn = true;
        stationSsid = "";
        stationConnected = false;
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String head;
            while ((head = readHead(in)) != null) {
                String[] lines = head.split("\r\n");
                String command = lines[0].split(" ")[0];
                int length = 0;
                for (String line : lines) {
                    if (line.toUpperCase().startsWith("CONTENT-LENGTH:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                byte[] body = in.readNBytes(length);
                commands.add(command);
                if (command.equals("PLAY")) {
                    stream(out);
                    return;
                }
                out.write(answer(command, parseBody(new String(body, StandardCharsets.UTF_8))));
                out.flush();
            }
        } catch (IOException e) {
            // client gone
        }
    }

    /** The request line and headers up to the blank line, or null at end of stream. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last = 0;
        int c;
        while ((c = in.read()) >= 0) {
            head.write(c);
            last = (last << 8) | c;
            if (last == 0x0d0a0d0a) {
                return head.toString(StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static Map<String, String> parseBody(String body) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String line : body.split("\r\n")) {
            String[] item = line.split("=", 2);
            if (item.length == 2) {
                values.put(item[0], item[1]);
            }
        }
        return values;
    }

    synchronized byte[] answer(String command, Map<String, String> request) {
        StringBuilder body = new StringBuilder();
        String status = "200 OK";
        switch (command) {
            case "GET_SYSINFO":
                body.append("SOFTVER=V2.1.0\r\nHARDVER=V1.0\r\nMODEL=").append(model)
                        .append("\r\nSERIAL=SN").append(ip.replace(".", "")).append("\r\n");
                break;
            case "SET_SYSINFO":
                if (request.containsKey("MODEL")) {
                    model = request.get("MODEL");
                }
                break;
            case "GET_IFI_INFO":
                body.append("INDEX=0\r\nNAME=eth0\r\nIFI_TYPE=0\r\n")
                        .append("INDEX=1\r\nNAME=").append(AP_NAME).append("\r\nIFI_TYPE=1\r\nWIFI_MODE_CAP=1\r\n")
                        .append("WIFI_AP_CHN_LIST=[0,1,6,11]\r\n")
                        .append("INDEX=2\r\nNAME=").append(STATION_NAME).append("\r\nIFI_TYPE=1\r\nWIFI_MODE_CAP=2\r\n");
                break;
            case "GET_WIFI_MODE":
                String name = request.getOrDefault("WIFI_NAME", "");
                if (name.equals(AP_NAME)) {
                    body.append("WIFI_MODE=").append(apOn ? 1 : 0).append("\r\nAP_SSID=").append(apSsid)
                            .append("\r\nAP_CHN=").append(apChn).append("\r\nAP_PASS=")
                            .append(Base64.getEncoder().encodeToString(apPass.getBytes(StandardCharsets.UTF_8)))
                            .append("\r\nAP_AUTH=[68719476744]\r\n");
                } else if (name.equals(STATION_NAME)) {
                    body.append("WIFI_MODE=2\r\nCONN_AP_SSID=").append(stationSsid)
                            .append("\r\nCONN_AP_STATUS=").append(stationConnected ? 1 : 0).append("\r\n");
                } else {
                    status = "404 Not Found";
                }
                break;
            case "SET_WIFI_MODE":
                status = setWifiMode(request);
                break;
            case "GET_WIFI_SCAN_RESULTS":
                // the body alone: RESULT_NUM, then five lines a network
                StringBuilder scan = new StringBuilder("RESULT_NUM=" + networks.size() + "\r\n");
                int index = 0;
                for (Map.Entry<String, String[]> network : networks.entrySet()) {
                    scan.append("INDEX=").append(index).append("\r\nBSSID=02:00:00:00:00:")
                            .append(String.format("%02x", index++)).append("\r\nSSID=").append(network.getKey())
                            .append("\r\nSIGNAL=").append(network.getValue()[1])
                            .append("\r\nENCRYPT=").append(network.getValue()[2]).append("\r\n");
                }
                return scan.toString().getBytes(StandardCharsets.UTF_8);
            case "GET_VIDEOENC":
                body.append("CODEC=0\r\nWIDTH=").append(width).append("\r\nHEIGHT=").append(height)
                        .append("\r\nFRAMERATE=").append(frameRate).append("\r\nKEYGOP=50\r\nRC=1\r\nBITRATE=2048\r\nQUALITY=3\r\n");
                break;
            case "GET_AUDIOENC":
                body.append("CODEC=2\r\nENABLE=1\r\nSAMPLES=").append(sampleRate)
                        .append("\r\nBITRATE=64\r\nBITWIDTH=16\r\nCHANNEL=1\r\n");
                break;
            case "REQUEST_IDR":
                idrRequested = true;
                break;
            case "SYSTEM_RESET":
                reset();
                break;
            case "SYSTEM_REBOOT":
                rebootCount++;
                break;
            default:
                status = "400 Bad Request";
        }
        byte[] content = body.toString().getBytes(StandardCharsets.UTF_8);
        String reply = "HDMI/1.0 " + status + "\r\nCONTENT-LENGTH:" + content.length + "\r\n\r\n" + body;
        return reply.getBytes(StandardCharsets.UTF_8);
    }

    private String setWifiMode(Map<String, String> request) {
        String name = request.getOrDefault("WIFI_NAME", "");
        String mode = request.getOrDefault("WIFI_MODE", "");
        if (name.equals(AP_NAME) && mode.equals("0")) {
            apOn = false;
        } else if (name.equals(AP_NAME) && mode.equals("1") && request.containsKey("AP_SSID")) {
            apSsid = request.get("AP_SSID");
            apChn = request.getOrDefault("AP_CHN", apChn);
            apPass = decode(request.getOrDefault("AP_PASS", ""));
            apOn = true;
        } else if (name.equals(STATION_NAME) && mode.equals("2") && request.containsKey("CONN_AP_SSID")) {
            stationSsid = request.get("CONN_AP_SSID");
            String[] network = networks.get(stationSsid);
            stationConnected = network != null && network[0].equals(decode(request.getOrDefault("CONN_AP_PASS", "")));
        } else {
            return "400 Bad Request";
        }
        return "200 OK";
    }

    private static String decode(String base64) {
        try {
            return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return base64;
        }
    }

    /** Media info, then H.264 and AAC frames paced at the advertised rates, until the client closes. */
    private void stream(OutputStream out) throws IOException {
        long start = System.currentTimeMillis();
        int seq = 0;
        byte[] info = new byte[18];
        info[0] = 0x03;
        putLe(info, 4, width, 2);
        putLe(info, 6, height, 2);
        info[8] = (byte) (((frameRate & 0xf) << 4) | 0);
        info[9] = (byte) ((frameRate >> 4) & 0x3);
        putLe(info, 12, sampleRate, 2);
        putLe(info, 14, 64, 2);
        info[16] = (byte) (((16 & 0xf) << 4) | 2);
        info[17] = (byte) (((16 >> 4) & 0x3) | (1 << 2));
        writeFrame(out, 10, info, seq++, 0);
        byte[] sps = sps();
        byte[] pps = bits().ue(0).ue(0).u(0, 1).u(0, 1).ue(0).ue(0).ue(0).u(0, 1).u(0, 2).se(0).se(0).se(0)
                .u(1, 1).u(0, 1).u(0, 1).trailing();
        long videoDue = 0;
        long audioDue = 0;
        long audioStep = 1024_000L / sampleRate;
        byte[] adts = adts();
        int frame = 0;
        idrRequested = true;
        while (true) {
            long now = System.currentTimeMillis() - start;
            if (now >= videoDue) {
                boolean key = idrRequested || frame % 50 == 0;
                idrRequested = false;
                ByteArrayOutputStream video = new ByteArrayOutputStream();
                if (key) {
                    nal(video, 0x67, sps);
                    nal(video, 0x68, pps);
                }
                byte[] slice = new byte[key ? 160 : 60];
                java.util.Arrays.fill(slice, (byte) 0x88);
                slice[0] = (byte) (frame & 0x7f | 0x80);
                nal(video, key ? 0x65 : 0x41, slice);
                writeFrame(out, key ? 1 : 0, video.toByteArray(), seq++, videoDue);
                frame++;
                videoDue += 1000 / frameRate;
            }
            if (now >= audioDue) {
                writeFrame(out, 3, adts, seq++, audioDue);
                audioDue += audioStep;
            }
            out.flush();
            long sleep = Math.min(videoDue, audioDue) - (System.currentTimeMillis() - start);
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static void writeFrame(OutputStream out, int type, byte[] body, int seq, long timestamp) throws IOException {
        byte[] head = new byte[24];
        System.arraycopy(MARKER, 0, head, 0, 4);
        head[4] = (byte) (type << 4);
        putLe(head, 8, body.length, 4);
        putLe(head, 12, seq, 4);
        putLe(head, 16, timestamp, 8);
        out.write(head);
        out.write(body);
    }

    private static void putLe(byte[] buf, int offset, long value, int size) {
        for (int i = 0; i < size; i++) {
            buf[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private static void nal(ByteArrayOutputStream out, int header, byte[] payload) {
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(header);
        out.write(payload, 0, payload.length);
    }

    /** Baseline-profile SPS for this box's picture size. */
    private byte[] sps() {
        int mbWidth = (width + 15) / 16;
        int mbHeight = (height + 15) / 16;
        Bits bits = bits().u(66, 8).u(0xC0, 8).u(30, 8).ue(0).ue(0).ue(2).ue(1).u(0, 1)
                .ue(mbWidth - 1).ue(mbHeight - 1).u(1, 1).u(1, 1);
        int cropRight = (mbWidth * 16 - width) / 2;
        int cropBottom = (mbHeight * 16 - height) / 2;
        if (cropRight > 0 || cropBottom > 0) {
            bits.u(1, 1).ue(0).ue(cropRight).ue(0).ue(cropBottom);
        } else {
            bits.u(0, 1);
        }
        return bits.u(0, 1).trailing();
    }

    private byte[] adts() {
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
        int index = 4;
        for (int i = 0; i < rates.length; i++) {
            if (rates[i] == sampleRate) {
                index = i;
            }
        }
        int length = 7 + SILENT_AAC.length;
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;
        frame[2] = (byte) ((1 << 6) | (index << 2));
        frame[3] = (byte) ((1 << 6) | (length >> 11));
        frame[4] = (byte) (length >> 3);
        frame[5] = (byte) (((length & 7) << 5) | 0x1F);
        frame[6] = (byte) 0xFC;
        System.arraycopy(SILENT_AAC, 0, frame, 7, SILENT_AAC.length);
        return frame;
    }

    private static Bits bits() {
        return new Bits();
    }

    /** MSB-first bit writer with Exp-Golomb codes. */
    private static class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        Bits u(long value, int size) {
            for (int i = size - 1; i >= 0; i--) {
                current = (current << 1) | (int) ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int size = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(0, size - 1).u(value + 1, size);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        byte[] trailing() {
            u(1, 1);
            while (count != 0) {
                u(0, 1);
            }
            return out.toByteArray();
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "hdmi-box");
        thread.setDaemon(true);
        thread.start();
    }
}
