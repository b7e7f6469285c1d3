/*
 * Sends audio bytes to a speech recognition HTTP endpoint and returns the recognized text.
 * speech2Text gets its headers from buildHeaders, which nests buildHeadProperty and
 * buildPropertyEncode into one JSON Property header. It then posts the bytes with the shared UTF-8
 * RestTemplate, parses the body into AsrResponse and passes that to extractText. All methods are
 * static, and the single RestTemplate is set up once in the static block. Any exception on the
 * request path is logged and turned into a null result.
 */
package io.github.ye17186.myhelper.web.utils;

import com.google.common.base.Charsets;
import com.google.common.collect.Maps;

import io.github.ye17186.myhelper.core.utils.IdUtils;
import io.github.ye17186.myhelper.core.utils.JsonUtils;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.lang.Nullable;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

public class JdAsrSupport {

    private static final Logger log = LoggerFactory.getLogger(JdAsrSupport.class);

    /**
     * Shared by all calls; it is created and configured once in the static initializer, before any
     * method can use it.
     */
    private static RestTemplate restTemplate;

    static {
        restTemplate = new RestTemplate();
        // 修改编码
        restTemplate.getMessageConverters().forEach(item -> {
            // Only string converters get UTF-8 as their default, so a response body with no
            // declared charset is read as UTF-8 text rather than with the converter's own default.
            if (item instanceof StringHttpMessageConverter) {
                ((StringHttpMessageConverter) item).setDefaultCharset(Charsets.UTF_8);
            }
        });
    }

    public static void main(String[] args) throws IOException {
        // Reads the whole audio file into memory, using the first argument as its path or a fixed
        // path when no argument is given.
        byte[] bytes = Files.readAllBytes(Paths.get(args.length > 0 ? args[0] : "/Users/sample-user/Desktop/mergeAudio.wav"));
        String text1 = speech2Text(IdUtils.uuid(), 1, bytes);
        // A second call with sequence -2 and a null body sends an empty request under a new
        // request id; its length is logged as 0.
        String text2 = speech2Text(IdUtils.uuid(), -2, null);
        System.out.println(text1);
        System.out.println(text2);
    }

    /**
     * Returns null both when the call fails and when extractText finds no usable text, so callers
     * cannot tell these cases apart.
     */
    @Nullable
    public static String speech2Text(String requestId, int seq, @Nullable byte[] bytes) {

        try {
            HttpHeaders headers = buildHeaders(requestId, seq);

            HttpEntity<byte[]> entity = new HttpEntity<>(bytes, headers);

            log.info("【京东AI实时语音识别】requestId: {}, length: {}, seq: {}", requestId, bytes == null ? 0 : bytes.length, seq);
            // The endpoint comes from the jd.asr.url system property and falls back to the
            // built-in address when that property is unset.
            ResponseEntity<String> result = restTemplate.postForEntity(System.getProperty("jd.asr.url", "http://asr-service.example/asr"), entity, String.class);
            log.info("【京东AI实时语音识别】response: {}, ", result.getBody());

            AsrResponse response = JsonUtils.json2Obj(result.getBody(), AsrResponse.class);
            return extractText(response);
        } catch (Exception e) {
            // Any failure lands here, whether in building headers, the HTTP call or parsing, and
            // it goes no further than this log entry.
            log.error("【京东AI实时语音识别】异常。", e);
        }
        return null;
    }


    private static String extractText(AsrResponse response) {
        String text = null;
        // Text is taken only when status is 0 and content has at least one entry; only the first
        // entry counts, so a content list of three entries yields just the first one's text.
        if (response != null && response.getStatus() == 0 && !CollectionUtils.isEmpty(response.getContent())) {
            text = response.getContent().get(0).getText();
        }
        return text;
    }


    private static HttpHeaders buildHeaders(String requestId, int seq) {
        HttpHeaders headers = new HttpHeaders();

        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        headers.set("Domain", "jdtalk");
        headers.set("Application-Id", "your-application-id");
        headers.set("Request-Id", requestId);
        // seq is sent as its decimal string, so -2 becomes the header value "-2".
        headers.set("Sequence-Id", String.valueOf(seq));
        headers.set("Asr-Protocol", "3");
        headers.set("Net-State", "2");
        headers.set("Applicator", "1");
        // The property map, with the encode map nested inside it, is serialized to one JSON string
        // and carried as a single header value.
        headers.set("Property", JsonUtils.obj2Json(buildHeadProperty()));
        return headers;
    }

    private static Map<String, Object> buildHeadProperty() {
        Map<String, Object> property = Maps.newHashMap();
        property.put("autoend", false);
        property.put("platform", "Linux&Centos&7.3");
        property.put("version", "0.0.0.1");
        property.put("longspeech", true);
        property.put("encode", buildPropertyEncode());
        return property;
    }

    private static Map<String, Object> buildPropertyEncode() {
        Map<String, Object> encode = Maps.newHashMap();
        encode.put("channel", 1);
        encode.put("format", "wav");
        // These settings describe the audio as single-channel wav at 8000 samples per second; the
        // bytes themselves are sent as given and are not converted here.
        encode.put("sample_rate", 8000);
        encode.put("partial_result", -1);
        encode.put("punc_partial_process", -1);
        encode.put("punc_end_process", 1);
        encode.put("post_process", -1);
        encode.put("show_nbest", 10);
        encode.put("mbr_conf_score", -1);
        encode.put("modal_reprocess", 1);
        return encode;
    }

    /**
     * Holds the parsed response; extractText reads only its status and content.
     */
    private static class AsrResponse implements Serializable {
        private String requestId;

        private Integer status;
        private Integer index;
        private String message;

        private List<AsrContent> content;

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        public void setStatus(Integer status) {
            this.status = status;
        }

        public void setIndex(Integer index) {
            this.index = index;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setContent(List<AsrContent> content) {
            this.content = content;
        }

        public String getRequestId() {
            return requestId;
        }

        public Integer getStatus() {
            return status;
        }

        public Integer getIndex() {
            return index;
        }

        public String getMessage() {
            return message;
        }

        public List<AsrContent> getContent() {
            return content;
        }

        /**
         * One recognition entry, carrying only its text.
         */
        private static class AsrContent implements Serializable {
            private String text;

            public void setText(String text) {
                this.text = text;
            }

            public String getText() {
                return text;
            }
        }
    }
}
