/*
 * Builds a sub-request with sub-command code 4 that reports a registration step. The constructor
 * stores the step, app source, app version and reg id. writeBody puts them, together with the
 * inherited sender uid mFromUid, into a JSON object and writes it through writeTLV3. toString and
 * equals cover the same fields, so logged and compared requests reflect the body content.
 */
package com.elvara.im.protocol.breq;

import com.elvara.common.log.Log;
import com.elvara.common.utils.StringUtils;
import com.elvara.im.protocol.BusinessSubRequestCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterStepRequest extends BusinessSubRequestCommand {
   /**
    * The PARAM_ constants match the JSON keys, but buildBody writes the literal strings, so a
    * renamed key must be changed in both places.
    */
   public static final String PARAM_UID = "uid";
   public static final String PARAM_STEP = "step";
   public static final String PARAM_APK_SOURCE = "apk_source";
   public static final String PARAM_APK_VERSION = "apk_version";
   public static final String PARAM_REG_ID = "reg_id";
   private int step;
   private String apkSource;
   private String apkVersion;
   private String regId;

   public RegisterStepRequest(int step, String apkSource, String apkVersion, String regId) {
      super(4);
      this.step = step;
      this.apkSource = apkSource;
      this.apkVersion = apkVersion;
      this.regId = regId;
   }

   private String buildBody() {
      JSONObject o = new JSONObject();

      try {
         o.put("uid", this.mFromUid);
         o.put("step", this.step);
         o.put("apk_source", this.apkSource);
         o.put("apk_version", this.apkVersion);
         o.put("reg_id", this.regId);
      } catch (JSONException e) {
         Log.e("RegisterInfoUploadRequest", "build reg info json error", e);
      }

      return o.toString();
   }

   public void writeBody(ByteArrayOutputStream out) throws IOException {
      this.writeTLV3(out, this.buildBody());
   }

   public String toString() {
      return (new StringBuilder(String.valueOf(super.toString()))).append(" -- uid:").append(this.mFromUid).append(",step:").append(this.step).append(",apkSource:").append(this.apkSource).append(",apkVersion : ").append(this.apkVersion).append(",regId : ").append(this.regId).toString();
   }

   public boolean equals(Object obj) {
      boolean res = super.equals(obj);
      if(res) {
         // The cast relies on super.equals having returned true for obj; the extra fields are
         // compared only in that case.
         RegisterStepRequest resOther = (RegisterStepRequest)obj;
         res = this.step == resOther.step && StringUtils.equals(this.apkSource, resOther.apkSource) && StringUtils.equals(this.apkVersion, resOther.apkVersion) && StringUtils.equals(this.regId, resOther.regId);
      }

      return res;
   }
}
