// Stand-in for the remote speech-recognition service that JdAsrSupport posts to, which can't be
// reached from here. JDK only; start with: java stubs/AsrServer.java [port] (default 8089).
// Each POST to /asr is one packet: a WAV body is converted to 16 kHz, 16-bit, mono PCM and
// recognised by Debian's pocketsphinx (English model); an empty body is the end packet.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class AsrServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/asr", AsrServer::handle);
        server.start();
        System.out.println("ASR stand-in listening on http://127.0.0.1:" + port + "/asr");
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String seq = exchange.getRequestHeaders().getFirst("Sequence-Id");
        String reply = "{\"requestId\": " + quote(exchange.getRequestHeaders().getFirst("Request-Id"))
                + ", \"index\": " + (seq != null && seq.matches("-?\\d+") ? seq : "null") + ", ";
        try {
            reply += "\"status\": 0, \"content\": [" + (body.length == 0 ? "" : "{\"text\": " + quote(recognise(body)) + "}") + "]}";
        } catch (Exception e) {
            reply += "\"status\": 1, \"message\": " + quote(e.toString()) + ", \"content\": []}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static String recognise(byte[] wav) throws Exception {
        AudioInputStream source = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav));
        AudioFormat pcm16 = new AudioFormat(source.getFormat().getSampleRate(), 16, source.getFormat().getChannels(), true, false);
        AudioFormat mono16k = new AudioFormat(16000, 16, 1, true, false);
        AudioInputStream audio = AudioSystem.getAudioInputStream(mono16k, AudioSystem.getAudioInputStream(pcm16, source));
        File file = File.createTempFile("asr", ".wav");
        try {
            AudioSystem.write(audio, AudioFileFormat.Type.WAVE, file);
            Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", file.getPath(), "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IllegalStateException("pocketsphinx exited with " + process.exitValue());
            }
            return text.trim().replaceAll("\\s+", " ");
        } finally {
            file.delete();
        }
    }

    private static String quote(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.append('"').toString();
    }
}
