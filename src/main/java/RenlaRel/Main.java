/*
 * Command-line tool that either copies a range of bytes out of a file into a new ".raw" file (mode
 * E) or overwrites a range of a file with the whole contents of a second file (mode I). main
 * validates the four arguments, parses addresses given with a "0x" prefix as base 16, sets the end
 * address to start plus byte count, and hands these byte offsets to operacaoExportar or
 * operacaoImportar. Both operations read one byte per call and pass it through bytesParaHex and
 * stringHexaParaIntDec before writing it. Import writes to a timestamp-named temporary file that
 * then replaces the original. Validation errors are printed through ERROS, and the process then
 * stops with System.exit(1).
 */
package RenlaRel;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Main {

    /**
     * Maps a nibble 0..15 to its uppercase hex digit for byteParaHexa, so output looks like "0A",
     * never "0a".
     */
    static char digitosHexa[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Steps run in a fixed order: option, start address, byte count (E only), file sizes, end
     * address, range checks, then the operation and an optional details printout answered on
     * standard input. Any argument count other than zero or four ends in the syntax error.
     */
    public static void main(String[] args)
            throws FileNotFoundException, IOException {

        if (args.length == 0) {
            System.out.println("\n----- HexTraImp v1.0 - Rui Almeida Souto - 2013 -----");
            System.out.println("\nSINTAXE:\n"
                    + "Java -jar HexTraImp.jar [I] [0xEND_INICIO] [FICH_ORIG.EXT] [FICH_DE_DADOS.EXT]\n"
                    + "Java -jar HexTraImp.jar [E] [0xEND_INICIO] [0xN_BYTES] [FICH_ORIG.EXT]");
            System.out.println("\n----- HexTraImp v1.0 - Rui Almeida Souto - 2013 -----");
            System.exit(1);
        }

        if (args.length == 4) {
            try {
                String endINICIO_hex = "0";

                int endINICIO_int = 0;

                String endFIM_hex = "0";                                                  // en FIM = en INICIO + quan DADOS

                int endFIM_int = 0;

                String quanDADOS_hex = "0";

                int quanDADOS_int = 0;

                String fichORIGINAL = "--";

                int fichORIGINAL_tam_int = 0;                                                      // tam em dec e hexa

                String fichORIGINAL_tam_hex = "0";

                String fichdosDADOS = "--";

                int fichdosDADOS_tam_int = 0;

                String fichdosDADOS_tam_hex = "0";

                String ficheiroEXP = "--";

                int ficheiroEXP_tam_int = 0;

                String ficheiroEXP_tam_hex = "0";

                String ficheiroTEMP = "--";

                SimpleDateFormat tp = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                ficheiroTEMP = tp.format(new Date()) + ".TMP";

                // Only i, I, e and E are accepted; each later branch checks both letter cases.
                if (!args[0].equals("i") && !args[0].equals("I") && !args[0].equals("e") && !args[0].equals("E")) {
                    System.out.println(ERROS("\nNao foi escolhida uma Opcao !"));
                    System.exit(1);
                }

                // The address must contain "0x"; substring(2) drops the first two characters and
                // the rest is parsed as base 16, e.g. "0x1F0" gives 496. A non-hex remainder
                // throws NumberFormatException, which the catch at the end of the try handles.
                if (args[1].equals("0") || !args[1].contains("0x")) {
                    System.out.println(ERROS("\nEndereco de Inicio ERRADO !"));
                    System.exit(1);
                }
                endINICIO_hex = args[1].substring(2);
                endINICIO_int = stringHexaParaIntDec(endINICIO_hex);

                if (args[0].equals("e") || args[0].equals("E")) {
                    // In mode E the third argument is the byte count in the same "0x" form, and
                    // the literal "0x0" is refused.
                    if (args[2].equals("0x0") || !args[2].contains("0x")) {
                        System.out.println(ERROS("\nMODO e - Quantidade de bytes ERRADA !"));
                        System.exit(1);
                    }
                    quanDADOS_hex = args[2].substring(2);
                    quanDADOS_int = stringHexaParaIntDec(quanDADOS_hex);
                }
                if (args[0].equals("i") || args[0].equals("I")) {

                    fichORIGINAL = args[2];
                    File fichORIGINAL_tm = new File(fichORIGINAL);
                    // File.length returns 0 for a path that does not exist, so the zero-size check
                    // below rejects missing files as well as empty ones; the size is cast to int.
                    fichORIGINAL_tam_int = (int) (fichORIGINAL_tm.length());
                    fichORIGINAL_tam_hex = intDecParaStringHexa(fichORIGINAL_tam_int);
                    if (fichORIGINAL.equals("") || fichORIGINAL_tam_int < 0 || fichORIGINAL_tam_int == 0) {
                        System.out.println(ERROS("\nMODO i - Ficheiro Original CORRUPTO ou INEXISTENTE !"));
                        System.exit(1);
                    }
                }
                if (args[0].equals("e") || args[0].equals("E")) {

                    fichORIGINAL = args[3];
                    File fichORIGINAL_tm = new File(fichORIGINAL);
                    fichORIGINAL_tam_int = (int) (fichORIGINAL_tm.length());
                    fichORIGINAL_tam_hex = intDecParaStringHexa(fichORIGINAL_tam_int);
                    if (fichORIGINAL.equals("") || fichORIGINAL_tam_int < 0 || fichORIGINAL_tam_int == 0) {
                        System.out.println(ERROS("\nMODO e - Ficheiro Original CORRUPTO ou INEXISTENTE !"));
                        System.exit(1);
                    }
                }
                if (args[0].equals("i") || args[0].equals("I")) {

                    fichdosDADOS = args[3];
                    File fichdosDADOS_tm = new File(fichdosDADOS);
                    fichdosDADOS_tam_int = (int) (fichdosDADOS_tm.length());
                    fichdosDADOS_tam_hex = intDecParaStringHexa(fichdosDADOS_tam_int);
                    if (fichdosDADOS.equals("") || fichdosDADOS_tam_int < 0 || fichdosDADOS_tam_int == 0) {
                        System.out.println(ERROS("\nMODO i - Ficheiro de Dados CORRUPTO ou INEXISTENTE !"));
                        System.exit(1);
                    }
                    quanDADOS_hex = fichdosDADOS_tam_hex;
                    quanDADOS_int = fichdosDADOS_tam_int;
                    endFIM_int = (endINICIO_int + quanDADOS_int);
                    endFIM_hex = intDecParaStringHexa(endFIM_int);
                }
                if (args[0].equals("e") || args[0].equals("E")) {
                    endFIM_int = (endINICIO_int + quanDADOS_int);
                    endFIM_hex = intDecParaStringHexa(endFIM_int);
                    ficheiroEXP_tam_int = quanDADOS_int;
                    ficheiroEXP_tam_hex = quanDADOS_hex;
                    // Example: original "a.bin", start "0x10", count "0x8" give endFIM 0x18 and
                    // the name "a.bin_0x10-0x18.raw"; the start part keeps the user's spelling,
                    // while the end part comes from Integer.toHexString in lowercase without
                    // padding.
                    ficheiroEXP = fichORIGINAL + "_0x" + endINICIO_hex + "-0x" + endFIM_hex + ".raw";
                }

                // testes para MODO i
                if (args[0].equals("i") || args[0].equals("I")) {
                    // These checks keep the replaced range inside the original. Example: an
                    // original of 0x100 bytes, start 0xF0 and a data file of 0x20 bytes give
                    // endFIM 0x110, which exceeds 0x100 and is rejected.
                    if (fichdosDADOS_tam_int > fichORIGINAL_tam_int) {
                        System.out.println(ERROS("\nMODO i - Ficheiro de Dados MAIOR que o ORIGINAL !"));
                        System.exit(1);
                    }
                    if (endFIM_int > fichORIGINAL_tam_int) {
                        System.out.println(ERROS("\nMODO i - Endereco a Inserir dados ou Quantidade de Dados ERRADO !"));
                        System.exit(1);
                    }
                }

                // operaçoes

                if (args[0].equals("e") || args[0].equals("E")) {
                    // After export the process exits with status 1 only when details are shown;
                    // otherwise main returns normally.
                    operacaoExportar(fichORIGINAL, ficheiroEXP, endINICIO_int, endFIM_int);
                    BufferedReader leitor = new BufferedReader(new InputStreamReader(System.in));
                    System.out.print("CONSULTAR DETALHES [s/S] ? ");
                    String resposta = leitor.readLine();
                    if (resposta.equals("s") || resposta.equals("S")) {
                        System.out.println("\nDETALHES:");
                        System.out.println("fichORIGINAL...........: " + fichORIGINAL);
                        System.out.println("fichORIGINAL_tam_int...: " + fichORIGINAL_tam_int + " bytes");
                        System.out.println("fichORIGINAL_tam_hex...: 0x" + fichORIGINAL_tam_hex + "h bytes");
                        System.out.println("ficheiroEXP............: " + ficheiroEXP);
                        System.out.println("ficheiroEXP_tam_int....: " + ficheiroEXP_tam_int + " bytes");
                        System.out.println("ficheiroEXP_tam_hex....: 0x" + ficheiroEXP_tam_hex + "h bytes");
                        System.out.println("endINICIO_hex..........: 0x" + endINICIO_hex);
                        System.out.println("endFIM_hex.............: 0x" + endFIM_hex);
                        System.out.println("quanDADOS_int..........: " + quanDADOS_int + " bytes");
                        System.out.println("quanDADOS_hex..........: 0x" + quanDADOS_hex + "h bytes");
                        System.exit(1);
                    }
                }

                if (args[0].equals("i") || args[0].equals("I")) {
                    // After import the process exits with status 1 whether or not details are
                    // shown.
                    operacaoImportar(fichORIGINAL,
                            fichdosDADOS,
                            ficheiroTEMP,
                            fichORIGINAL_tam_int,
                            endINICIO_int,
                            endFIM_int);
                    BufferedReader leitor = new BufferedReader(new InputStreamReader(System.in));
                    System.out.print("CONSULTAR DETALHES [s/S] ? ");
                    String resposta = leitor.readLine();
                    if (resposta.equals("s") || resposta.equals("S")) {
                        System.out.println("\nDETALHES:");
                        System.out.println("fichORIGINAL...........: " + fichORIGINAL);
                        System.out.println("fichORIGINAL_tam_int...: " + fichORIGINAL_tam_int + " bytes");
                        System.out.println("fichORIGINAL_tam_hex...: 0x" + fichORIGINAL_tam_hex + "h bytes");
                        System.out.println("fichdosDADOS...........: " + fichdosDADOS);
                        System.out.println("fichdosDADOS_tam_int...: " + fichdosDADOS_tam_int + " bytes");
                        System.out.println("fichdosDADOS_tam_hex...: 0x" + fichdosDADOS_tam_hex + "h bytes");
                        // By now operacaoImportar has moved the temporary file onto the original's
                        // path, so it no longer exists under this name.
                        System.out.println("ficheiroTEMP...........: " + ficheiroTEMP + " (REMOVIDO)");
                        System.out.println("endINICIO_hex..........: 0x" + endINICIO_hex);
                        System.out.println("endFIM_hex.............: 0x" + endFIM_hex);
                        System.out.println("quanDADOS_int..........: " + quanDADOS_int + " bytes");
                        System.out.println("quanDADOS_hex..........: 0x" + quanDADOS_hex + "h bytes");
                    }
                    System.exit(1);
                }
            } catch (NumberFormatException e) {
                // Only parse errors are caught here; IOException from the file operations
                // propagates out of main.
                System.out.println(ERROS("\nERRO Java:\n" + e.toString()));
                System.exit(1);
            }

        } else {
            System.out.println(ERROS("\nERRO de SINTAXE !"));
            System.exit(1);
        }
    }

    /**
     * Writes offsets endInicio to endFim - 1 of fichOriginal into ficheiroExp, replacing its
     * content. Each for pass below endInicio reads and drops one byte; at endInicio the inner
     * while copies the whole range and advances contP itself. Example: endInicio 2, endFim 5 drops
     * offsets 0 and 1, copies 2, 3 and 4, makes one more dropped read, and the loop ends.
     */
    public static void operacaoExportar(String fichOriginal, String ficheiroExp, int endInicio, int endFim) throws FileNotFoundException, IOException {
        System.out.println("\nFicheiro:\n" + ficheiroExp + "\nA Exportar...");
        File ficheiroEXP_tm = new File(ficheiroExp);
        if (ficheiroEXP_tm.exists() == false) {
            ficheiroEXP_tm.createNewFile();
        }
        int bytesAlerPorVez = 1;
        String byte_lido = null;
        int contL = 0;
        byte[] buffer = new byte[bytesAlerPorVez];
        int bytesExtra = 0;

        FileInputStream entrada = new FileInputStream(fichOriginal);
        DataOutputStream saida = new DataOutputStream(new FileOutputStream(ficheiroEXP_tm));

        for (int contP = 0; contP < endFim; contP++) {
            while (contP >= endInicio && contP < endFim) {
                contL = entrada.read(buffer, 0, bytesAlerPorVez);
                byte_lido = bytesParaHex(buffer, 0, contL);
                // If the source ends before endFim, read returns -1, bytesParaHex gives "", and a
                // zero byte is written so the output still holds endFim - endInicio bytes;
                // bytesExtra counts these padding bytes for the warning.
                if (byte_lido.equals("")) {
                    byte_lido = "00";
                    bytesExtra++;
                }
                // The two hex digits parse back to 0..255, and writeByte keeps the low eight bits,
                // so the byte read is the byte written.
                saida.writeByte(stringHexaParaIntDec(byte_lido));
                contL++;
                contP++;
            }
            // byte fora do intervalo: lido e descartado
            contL = entrada.read(buffer, 0, bytesAlerPorVez);
            contL++;
        }
        entrada.close();
        saida.close();

        if (bytesExtra > 0) {
            System.out.println("\n ATENSAO:\n - Foram inseridos 0x" + intDecParaStringHexa(bytesExtra) + "Bytes adicionais no fim do ficheiro \".raw\".\n");
        }
        System.out.println("Exportado com Sucesso!");
    }

    /**
     * Writes original bytes before endInicio, then data-file bytes for endInicio to endFim - 1,
     * then original bytes from endFim on into fichTemp, giving a file of the original's length. In
     * the middle loop each data byte written is matched by one original byte read and dropped, so
     * the original stream stays at offset contP.
     */
    public static void operacaoImportar(String fichOriginal, String fichDados, String fichTemp, int tamOriginal, int endInicio, int endFim) throws FileNotFoundException, IOException {
        System.out.println("\nFicheiro Original: " + fichOriginal + "\nFicheiro de Dados: " + fichDados + "\nA Importar...");
        File ficheiroTEMP_tm = new File(fichTemp);
        if (ficheiroTEMP_tm.exists() == false) {
            ficheiroTEMP_tm.createNewFile();
        }
        int bytesAlerPorVez = 1;
        String byte_lidoa = null;
        String byte_lidob = null;
        int contLa = 0;
        int contLb = 0;
        byte[] buffera = new byte[bytesAlerPorVez];
        byte[] bufferb = new byte[bytesAlerPorVez];

        FileInputStream entradaa = new FileInputStream(fichOriginal);
        FileInputStream entradab = new FileInputStream(fichDados);
        DataOutputStream saida = new DataOutputStream(new FileOutputStream(ficheiroTEMP_tm));

        // At contP == endFim no inner loop runs, because the last one needs contP > endFim, so the
        // for step passes that index with no I/O; the + 1 in the bound makes up for it. Example:
        // tamOriginal 8, endInicio 2, endFim 4 copies original 0-1, data 0-1 at positions 2-3,
        // then original 4-7 while contP runs from 5 to 8.
        for (int contP = 0; contP < tamOriginal + 1; contP++) {
            while (contP < tamOriginal + 1 && contP < endInicio) {
                contLa = entradaa.read(buffera, 0, bytesAlerPorVez);
                byte_lidoa = bytesParaHex(buffera, 0, contLa);
                saida.writeByte(stringHexaParaIntDec(byte_lidoa));
                contLa++;
                contP++;
            }
            while (contP < tamOriginal + 1 && contP >= endInicio && contP < endFim) {
                contLb = entradab.read(bufferb, 0, bytesAlerPorVez);
                byte_lidob = bytesParaHex(bufferb, 0, contLb);
                saida.writeByte(stringHexaParaIntDec(byte_lidob));
                contLb++;
                contP++;
                contLa = entradaa.read(buffera, 0, bytesAlerPorVez);
                byte_lidoa = bytesParaHex(buffera, 0, contLa);
                contLa++;
            }
            while (contP < tamOriginal + 1 && contP > endFim) {
                contLa = entradaa.read(buffera, 0, bytesAlerPorVez);
                byte_lidoa = bytesParaHex(buffera, 0, contLa);
                saida.writeByte(stringHexaParaIntDec(byte_lidoa));
                contLa++;
                contP++;
            }
        }
        entradaa.close();
        entradab.close();
        saida.close();
        // recomposicao do NOVO ficheiro
        File fichOriginal_tm = new File(fichOriginal);
        if (fichOriginal_tm.exists() == true) {
            fichOriginal_tm.delete();
        }
        if (fichOriginal_tm.exists() == true) {     //erro
            if (ficheiroTEMP_tm.exists() == true) {
                ficheiroTEMP_tm.delete();
            }
            System.out.println(ERROS("\nMODO i - O ficheiro ORIGINAL esta INDISPONIVEL !"));
            System.exit(1);
        }
        if (ficheiroTEMP_tm.exists() == true) {
            Files.move(ficheiroTEMP_tm.toPath(), fichOriginal_tm.toPath());
        }
        System.out.println("Importado com Sucesso!");
    }

    // ---------- UTILITARIOS
    public static String bytesParaHex(byte[] dados, int off, int tam) {
        StringBuilder buf = new StringBuilder();
        for (int j = 0; j < tam; j++) {
            buf.append(byteParaHexa(dados[off + j]));
        }
        return buf.toString();
    }

    public static String byteParaHexa(byte valor) {
        // The shift sign-extends negative bytes, and the 0x0f mask keeps only the nibble; e.g.
        // byte -1 gives 15 and 15, so "FF".
        char[] hexChars = {digitosHexa[(valor >> 4) & 0x0f], digitosHexa[valor & 0x0f]};
        return new String(hexChars);
    }

    public static int stringHexaParaIntDec(String Xhexa) {
        // Parses base 16 and accepts either case; an empty or non-hex string throws
        // NumberFormatException.
        return Integer.parseInt(Xhexa, 16);
    }

    public static String intDecParaStringHexa(int Xint) {
        // Gives lowercase digits with no leading zeros; a negative int gives its two's-complement
        // form, e.g. -1 gives "ffffffff".
        return Integer.toHexString(Xint);
    }

    /**
     * Frames an error message with the program banner and both usage lines; callers print the
     * result and then exit.
     */
    public static String ERROS(String erro) {
        return ("\n----- HexTraImp v1.0 - Rui Almeida Souto - 2013 -----\n" + erro
                + "\n\nSINTAXE:"
                + "\nJava -jar HexTraImp.jar [I] [0xEND_INICIO] [FICH_ORIG.EXT] [FICH_DE_DADOS.EXT]"
                + "\nJava -jar HexTraImp.jar [E] [0xEND_INICIO] [0xN_BYTES] [FICH_ORIG.EXT]"
                + "\n\n----- HexTraImp v1.0 - Rui Almeida Souto - 2013 -----");
    }
}
