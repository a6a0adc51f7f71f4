package com.selvolor.bonanzaclientes.modelos;

/**
 * A finished trip as stored under Historial_viajes/{idHistorybooking}, with the client's rating.
 * Older records carry the end time as fechaEndTravel instead of fechaservicio_final.
 */
public class Historybooking {
    private String idHistorybooking;
    private String idClient;
    private String idDriver;
    private String destino;
    private String origen;
    private String time;
    private String km;
    private String status;
    private double originLat;
    private double originLng;
    private double destinoLat;
    private double destinoLng;
    private String fechaStartTravel;
    private String fechaservicio_final;
    private String fechaEndTravel;
    private String precio;
    private double calificationClient;
    private long timestamp;

    public Historybooking() {
    }

    public Historybooking(String idHistorybooking, String idClient, String idDriver, String destino, String origen,
                          String time, String km, String status, double originLat, double originLng,
                          double destinoLat, double destinoLng, String fechaStartTravel,
                          String fechaservicio_final, String precio) {
        this.idHistorybooking = idHistorybooking;
        this.idClient = idClient;
        this.idDriver = idDriver;
        this.destino = destino;
        this.origen = origen;
        this.time = time;
        this.km = km;
        this.status = status;
        this.originLat = originLat;
        this.originLng = originLng;
        this.destinoLat = destinoLat;
        this.destinoLng = destinoLng;
        this.fechaStartTravel = fechaStartTravel;
        this.fechaservicio_final = fechaservicio_final;
        this.precio = precio;
    }

    public String getIdHistorybooking() { return idHistorybooking; }
    public String getIdDriver() { return idDriver; }
    public String getDestino() { return destino; }
    public String getOrigen() { return origen; }
    public String getPrecio() { return precio; }
    public String getFechaStartTravel() { return fechaStartTravel; }
    public String getFechaservicio_final() { return fechaservicio_final; }
    public String getFechaEndTravel() { return fechaEndTravel; }
    public double getCalificationClient() { return calificationClient; }
    public void setCalificationClient(float calificationClient) { this.calificationClient = calificationClient; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
