package com.selvolor.bonanzaclientes.modelos;

/**
 * A ride request as stored under ClientBooking/{idClient}; the driver's side adds status changes,
 * the trip time ("minutes,seconds"), the price and the history id.
 */
public class ClientBooking {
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
    private String fechaservicio_inicio;
    private String fechaservicio_final;
    private String idHistorybooking;
    private double precio;

    public ClientBooking() {
    }

    public ClientBooking(String idClient, String idDriver, String destino, String origen, String time, String km,
                         String status, double originLat, double originLng, double destinoLat, double destinoLng) {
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
    }

    public String getIdClient() { return idClient; }
    public String getIdDriver() { return idDriver; }
    public String getDestino() { return destino; }
    public String getOrigen() { return origen; }
    public String getTime() { return time; }
    public String getKm() { return km; }
    public String getStatus() { return status; }
    public double getOriginLat() { return originLat; }
    public double getOriginLng() { return originLng; }
    public double getDestinoLat() { return destinoLat; }
    public double getDetinoLng() { return destinoLng; }
    public String getFechaservicio_inicio() { return fechaservicio_inicio; }
    public void setFechaservicio_inicio(String fechaservicio_inicio) { this.fechaservicio_inicio = fechaservicio_inicio; }
    public String getFechaservicio_final() { return fechaservicio_final; }
    public String getIdHistorybooking() { return idHistorybooking; }
    public double getPrecio() { return precio; }
}
