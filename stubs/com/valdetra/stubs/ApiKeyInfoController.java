// Stand-in for the API-key info service: answers a key's entry in stubs/apikeys.json, read at each request, or 404 for a key not there.
package com.valdetra.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ApiKeyInfoController {

    @GetMapping(value = "/apikeys/{key}", produces = "application/json")
    public ResponseEntity<String> info(@PathVariable String key) throws IOException {
        JsonElement entry = JsonParser.parseString(Files.readString(Path.of("stubs/apikeys.json"))).getAsJsonObject().get(key);
        return entry == null ? ResponseEntity.notFound().build() : ResponseEntity.ok(entry.toString());
    }
}
