/*
 * Reads a sync response JSON object into a Models$AppInputData by reflection, one top-level
 * property at a time. parse matches each property name against the public fields of that class and
 * picks a reader from the field's declared type. Sets, maps and lists are read using their generic
 * type arguments, and anything else goes straight to Gson. The result is then assigned to the
 * field. Each reader consumes exactly one JSON value from the shared JsonReader, so the loop
 * resumes at the next name.
 */
package it.mimedex.iriday.serverquery;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import it.mimedex.iriday.DebugUtils;
import it.mimedex.iriday.ErrorsStatics;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class AppInputDeserializer {
    private static final String TAG = DebugUtils.makeLogTag("GsonDes");

    /**
     * Converts elements one at a time with the given parser into the element class; an empty array
     * yields an empty list.
     */
    private ArrayList readList(Gson parser, JsonReader reader, Class type) throws IOException{
        ArrayList retVal = new ArrayList();
        reader.beginArray();
        while (reader.hasNext()) {
            Object item = parser.fromJson(reader, type);
            retVal.add(item);
        }
        reader.endArray();
        return retVal;
    }

    /**
     * Builds the HashMap<K,V> type from the field's type arguments so Gson creates keys and values
     * of those classes.
     */
    private HashMap readMap(Gson parser, JsonReader reader, Class keyType, Class valueType){
        Type mapType = TypeToken.getParameterized(HashMap.class, keyType, valueType).getType();
        return new Gson().fromJson(reader, mapType);
    }

    private HashSet readSet(Gson parser, JsonReader reader, Class type){
        Type setType = TypeToken.getParameterized(HashSet.class, type).getType();
        return new Gson().fromJson(reader, setType);
    }

    Models$AppInputData parse(InputStream in) throws IOException {
        String fieldName = null;
        Models$AppInputData targetInstance = new Models$AppInputData();
        HashSet<String> fieldNames = new HashSet<>();
        // getFields lists public fields only, inherited ones included, so non-public fields of the
        // model are never filled.
        for (Field field : Models$AppInputData.class.getFields()) {
            fieldNames.add(field.getName());
        }

        Gson parser = new GsonBuilder().create();
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try{
            reader.beginObject();
            JsonToken token;
            Object fieldValue;
            Field field;
            while (reader.hasNext()) {
                token = reader.peek();
                if (JsonToken.NAME.equals(token)) {
                    fieldName = reader.nextName();
                    if(fieldNames.contains(fieldName)) {
                        token = reader.peek();
                        // A JSON null is consumed without touching the field, which keeps its
                        // initial value.
                        if(JsonToken.NULL.equals(token)) {
                            reader.nextNull();
                            continue;
                        }
                        field = targetInstance.getClass().getField(fieldName);
                        // isAssignableFrom also accepts declared supertypes of HashSet such as
                        // Set; the first type argument must be a plain class for the cast to
                        // succeed.
                        if (field.getType().isAssignableFrom(HashSet.class)) {
                            ParameterizedType pType = (ParameterizedType) field.getGenericType();
                            Type[] types = pType.getActualTypeArguments();
                            fieldValue = readSet(parser, reader, (Class<?>) types[0]);
                        } else if (field.getType().isAssignableFrom(HashMap.class)) {
                            ParameterizedType pType = (ParameterizedType) field.getGenericType();
                            Type[] types = pType.getActualTypeArguments();
                            fieldValue = readMap(parser, reader, (Class<?>) types[0], (Class<?>) types[1]);
                        } else if (field.getType().isAssignableFrom(ArrayList.class)) {
                            ParameterizedType pType = (ParameterizedType) field.getGenericType();

                            Type[] types = pType.getActualTypeArguments();
                            fieldValue = readList(parser, reader, (Class<?>) types[0]);
                        } else if (field.getGenericType() instanceof ParameterizedType) {
                            throw new JsonParseException("Sync - Type " + field.getType() + " non riconosciuto");
                        } else {
                            fieldValue = parser.fromJson(reader, field.getType());
                        }
                        field.set(targetInstance, fieldValue);
                    }
                    else{
                        // skipValue consumes the whole value, nested objects or arrays included,
                        // leaving the reader at the next name.
                        reader.skipValue();
                    }
                }
                else{
                    throw new JsonParseException("Sync - Token " + token + " inaspettato.");
                }
            }
            reader.endObject();
        } catch(IllegalAccessException e) {
            ErrorsStatics.logCaughtException(e);
            throw new JsonParseException("Sync - IllegalAccessException: " + fieldName);
        } catch (NoSuchFieldException e) {
            ErrorsStatics.logCaughtException(e);
            throw new JsonParseException("Sync - NoSuchFieldException: " + fieldName);
        } finally {
            // Closing the JsonReader also closes the InputStreamReader and the stream passed in.
            reader.close();
        }
        return targetInstance;
    }

}
