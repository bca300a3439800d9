/*
 * Holds the API server's base address as one mutable static string.
 */
package com.dorsalio.app.config;

public class ApiConfig {
    public static String apiBaseUrl = "https://api.app-server.example";
}
