/*
 * Parses one JSON condition up front and then decides, on each isOutputable call, which
 * InfoDataConditionState applies. A condition either names the time sensor with a daily from and
 * to window, or names another sensor with a comparison operator and an integer threshold that are
 * checked against beacon sensor readings. When no condition was given, the caller's default state
 * is returned instead. Missing JSON keys and malformed JSON surface as an IllegalArgumentException
 * from the constructor.
 */
package com.welnovan.sdk.info;

import com.welnovan.sdk.discovery.BeaconSensorData;
import com.welnovan.sdk.logging.BlkiLog;

import java.text.ParseException;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

class JSONConditionParser {

    // CONDITION Values
    private static final String TEMPERATURE = "temperature";
    private static final String HUMIDITY = "humidity";
    private static final String AIRPRESSURE = "airPressure";
    private static final String TIME = "time";
    private static final String SMALLER = "<<";
    private static final String GREATER = ">>";
    private static final String EQUAL = "==";


    /**
     * Returned whenever no condition was parsed, the sensor data is missing, or this default is
     * CONDITION_NOT_AVAILABLE; the constructor ensures it is never null.
     */
    private InfoDataConditionState conditionStateDefault;

    // CONDITION DATA
    private String conditionSensor;
    private String conditionOperator;
    /**
     * Threshold for the non-time sensors; decide compares it as a float.
     */
    private int conditionValue;
    /**
     * Only the time of day of these two values is used; isOutputable moves each onto the current
     * date.
     */
    private DateTime conditionTimeFrom;
    private DateTime conditionTimeTo;


    JSONConditionParser(String jsonCondition, InfoDataConditionState conditionStateDefault) {

        if (conditionStateDefault == null) {
            throw new IllegalArgumentException("conditionStateDefault must not be null");
        } else {
            this.conditionStateDefault = conditionStateDefault;
        }

        // With no JSON, conditionSensor stays null and isOutputable always returns the default.
        if (jsonCondition == null || jsonCondition.isEmpty()) {
            return;
        }

        JSONObject jsObj;
        // A malformed date is not caught below: parseDateTime throws Joda's own
        // IllegalArgumentException, which passes through unwrapped.
        try {
            jsObj = new JSONObject(jsonCondition);
            parseJSON(jsObj);
        } catch (JSONException | ParseException e) {
            throw new IllegalArgumentException("jsonCondition invalid");
        }
    }

    private void parseJSON(JSONObject jsonObject) throws JSONException, ParseException {

        // Any sensor name other than time is parsed as a comparison, even an unknown one, which
        // isOutputable later answers with FALSE.
        conditionSensor = jsonObject.getString("sensor");
        BlkiLog.info("condition.sensor=" + conditionSensor);

        switch(conditionSensor) {
            case TIME:
                // The ISO parser accepts a time alone, such as T08:30, as well as a full date and
                // time.
                DateTimeFormatter dtf = ISODateTimeFormat.dateTimeParser();

                String fromTime = jsonObject.getString("from");
                conditionTimeFrom = dtf.parseDateTime(fromTime);

                String toTime = jsonObject.getString("to");
                conditionTimeTo = dtf.parseDateTime(toTime);

                BlkiLog.info("condition.time: FROM " + conditionTimeFrom.toString());
                BlkiLog.info("condition.time: TO " + conditionTimeTo.toString());

                break;

            default:
                conditionOperator = jsonObject.getString("operator");
                BlkiLog.info("condition.operator=" + conditionOperator);

                conditionValue = jsonObject.getInt("value");
                BlkiLog.info("condition.value=" + conditionValue);
        }
    }


    /**
     * After the early return for no condition or a CONDITION_NOT_AVAILABLE default, a time window
     * yields TRUE or FALSE whatever sensorData holds. The other sensors return the default for
     * null sensorData and VALUE_NOT_AVAILABLE when a reading holds its missing marker.
     */
    InfoDataConditionState isOutputable(BeaconSensorData sensorData) {

        if(conditionSensor == null || conditionStateDefault == InfoDataConditionState.CONDITION_NOT_AVAILABLE){
            return conditionStateDefault;
        }

        if (conditionSensor.equals(TIME)) {

            LocalDateTime now = LocalDateTime.now(ISOChronology.getInstance());

            // Keeps the parsed time of day but replaces its date with today's; for example, a from
            // parsed as T08:00 becomes today at 08:00 whatever date it carried.
            LocalDateTime from = new LocalDateTime(conditionTimeFrom)
                    .withDate(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth());

            LocalDateTime to = new LocalDateTime(conditionTimeTo)
                    .withDate(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth());

            // A window ending before it starts crosses midnight. For example, from 22:00 to 06:00
            // becomes today 22:00 to tomorrow 06:00, or yesterday 22:00 to today 06:00 when the
            // current time is before today's 06:00.
            if (to.isBefore(from)) {
                if (now.isBefore(to)) {
                    from = from.minusDays(1);
                } else {
                    to = to.plusDays(1);
                }
                BlkiLog.info("isOutputableCondition OverNight: true");
            }

            final int nH = now.getHourOfDay();
            final int nM = now.getMinuteOfHour();

            final int fH = from.getHourOfDay();
            final int fM = from.getMinuteOfHour();

            final int tH = to.getHourOfDay();
            final int tM = to.getMinuteOfHour();

            BlkiLog.info("isOutputableConditionValue:  NOW " + now + " time: " + nH + ":" + nM);
            BlkiLog.info("isOutputableConditionValue: FROM " + from + " time: " + fH + ":" + fM);
            BlkiLog.info("isOutputableConditionValue:   TO " + to + " time: " + tH + ":" + tM);

            BlkiLog.info("isOutputableConditionResult After " + now.isAfter(from));
            BlkiLog.info("isOutputableConditionResult Before " + now.isBefore(to));

            // Both ends are exclusive: with a window from 08:00 to 17:00, now at exactly
            // 08:00:00.000 gives FALSE. Equal from and to leave an empty window, so the result is
            // always FALSE.
            if (now.isAfter(from) && now.isBefore(to)) {
                BlkiLog.info("isOutputableConditionResult: " + true);
                return InfoDataConditionState.TRUE;
            } else {
                BlkiLog.info("isOutputableConditionResult: " + false);
                return InfoDataConditionState.FALSE;
            }

        } else {

            if (sensorData == null) {
                return conditionStateDefault;
            }

            BlkiLog.info("isOutputableCondition: " + conditionSensor);

            int value;
            switch (conditionSensor) {

                case TEMPERATURE:
                    float temperature = sensorData.getTemperature();

                    // Float.MIN_VALUE, the smallest positive float, marks a missing reading here
                    // rather than a real temperature.
                    if (temperature == Float.MIN_VALUE) {
                        BlkiLog.info("isOutputableConditionValue: NO VALID TEMPERATURE VALUE");
                        return InfoDataConditionState.VALUE_NOT_AVAILABLE;
                    }

                    // Rounded to the nearest integer before comparing: 21.5 becomes 22, so with
                    // operator >> and value 21 the result is TRUE.
                    value = Math.round(temperature);
                    BlkiLog.info("isOutputableConditionValue: " + value);
                    return (decide(value, conditionValue, conditionOperator) ? InfoDataConditionState.TRUE : InfoDataConditionState.FALSE);

                case HUMIDITY:
                    value = sensorData.getHumidity();

                    // Humidity is already an int; Integer.MIN_VALUE marks a missing reading.
                    if (value == Integer.MIN_VALUE) {
                        BlkiLog.info("isOutputableConditionValue: NO VALID HUMIDITY VALUE");
                        return InfoDataConditionState.VALUE_NOT_AVAILABLE;
                    }

                    BlkiLog.info("isOutputableConditionValue: " + value);
                    return (decide(value, conditionValue, conditionOperator) ? InfoDataConditionState.TRUE : InfoDataConditionState.FALSE);

                case AIRPRESSURE:
                    float airpressure = sensorData.getAirPressure();

                    if (airpressure == Float.MIN_VALUE) {
                        BlkiLog.info("isOutputableConditionValue: NO VALID AIRPRESSURE VALUE");
                        return InfoDataConditionState.VALUE_NOT_AVAILABLE;
                    }

                    BlkiLog.info("isOutputableConditionValue: " + airpressure);
                    // Air pressure is compared without rounding, so with == and value 1013 a
                    // reading of 1013.4 gives FALSE.
                    return (decide(airpressure, conditionValue, conditionOperator) ? InfoDataConditionState.TRUE : InfoDataConditionState.FALSE);

                default:
                    return InfoDataConditionState.FALSE;
            }

        }
    }


    /**
     * Maps the operators >>, << and == to float comparisons; any other operator string yields
     * false, so an unknown operator makes isOutputable return FALSE rather than fail.
     */
    private boolean decide(float value, float conditionValue, String conditionOperator) {
        switch (conditionOperator) {
            case GREATER:
                return (value) > (conditionValue);
            case SMALLER:
                return (value) < (conditionValue);
            case EQUAL:
                return (value) == (conditionValue);
        }
        return false;
    }
}
