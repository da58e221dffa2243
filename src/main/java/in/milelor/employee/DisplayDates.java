package in.milelor.employee;

final class DisplayDates {
    /**
     * Shows each ISO date yyyy-MM-dd as dd/MM/yyyy, the format status() uses; other text is kept.
     */
    static String format(String text) {
        return text == null ? "" : text.replaceAll("\\b(\\d{4})-(\\d{2})-(\\d{2})\\b", "$3/$2/$1");
    }
}
