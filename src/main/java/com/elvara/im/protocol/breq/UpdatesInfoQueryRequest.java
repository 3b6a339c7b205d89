/*
 * Builds a sub-command 1 query for update feeds. The constructor captures the type, page, friend
 * uid, location, range and through flag. buildBody turns these and the inherited mFromUid into a
 * JSON object, and writeBody sends it with writeTLV2. The TYPE_ constants list values for type,
 * but nothing here checks that type is one of them.
 */
package com.elvara.im.protocol.breq;

import com.elvara.common.log.Log;
import com.elvara.im.protocol.BusinessSubRequestCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatesInfoQueryRequest extends BusinessSubRequestCommand {
   private static final String PARAM_UID = "uid";
   private static final String PARAM_TYPE = "type";
   private static final String PARAM_PAGE = "page";
   private static final String PARAM_FUID = "fuid";
   private static final String PARAM_RANGE = "range";
   private static final String PARAM_LNG = "lng";
   private static final String PARAM_LAT = "lat";
   private static final String PARAM_IS_THROUGH = "is_through";
   public static int TYPE_MINE = 1;
   public static int TYPE_SINGLE_FRIEND = 2;
   public static int TYPE_ALL_FRIEND = 3;
   public static int TYPE_ATTENTION_FRIEND = 4;
   public static int TYPE_ALL_AROUND = 5;
   public static int TYPE_MALE_AROUND = 6;
   public static int TYPE_FEMALE_AROUND = 7;
   private int type;
   private int page;
   private int fUid;
   private int range;
   private double lng;
   private double lat;
   private final int mIsThrough;

   /**
    * The parameter order puts lng and lat before range, unlike the field order. range and
    * isThrough are adjacent ints, so passing them swapped still compiles.
    */
   public UpdatesInfoQueryRequest(int type, int page, int fUid, double lng, double lat, int range, int isThrough) {
      super(1);
      this.type = type;
      this.page = page;
      this.fUid = fUid;
      this.lng = lng;
      this.lat = lat;
      this.range = range;
      this.mIsThrough = isThrough;
   }

   private String buildBody() {
      JSONObject o = new JSONObject();

      try {
         o.put("uid", this.mFromUid);
         o.put("type", this.type);
         o.put("page", this.page);
         o.put("fuid", this.fUid);
         o.put("range", this.range);
         // org.json rejects NaN or infinite doubles with a JSONException, which the catch below
         // absorbs. For example, lng = NaN leaves lng, lat and is_through out of the body while
         // uid through range are kept.
         o.put("lng", this.lng);
         o.put("lat", this.lat);
         o.put("is_through", this.mIsThrough);
      } catch (JSONException e) {
         Log.e("UpdatesInfoQueryRequest", "build updates info query json error", e);
      }

      return o.toString();
   }

   public void writeBody(ByteArrayOutputStream out) throws IOException {
      this.writeTLV2(out, this.buildBody());
   }

   public String toString() {
      return (new StringBuilder(String.valueOf(super.toString()))).append(" -- fromUid:").append(this.mFromUid).append(",type: ").append(this.type).append(",page:").append(this.page).append(",fUid:").append(this.fUid).append(",lng:").append(this.lng).append(",lat:").append(this.lat).append(",range:").append(this.range).append(",isThrough:").append(this.mIsThrough).toString();
   }

   /**
    * Every query field is ignored, so queries with a different type, page or location compare
    * equal when the superclass does.
    */
   public boolean equals(Object obj) {
      boolean res = super.equals(obj);
      return res;
   }
}
