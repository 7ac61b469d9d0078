/*
 * Tests the command-line tool end to end: each test writes byte files into a temporary working
 * directory, runs the program with arguments and one typed line of input, then checks its exit
 * code, its console text and the bytes left on disk. Export cases check the slice file named after
 * the start and end addresses, including zero padding past the end of the source. Import cases
 * check in-place overwrite, that no temporary file remains, and a write across filesystems. Error
 * cases check the message and that no file is created or changed.
 */
package RenlaRel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test runs RenlaRel.Main in a child JVM, as a user does, since main ends in System.exit.
public class MainTest {

    /**
     * JUnit gives each test a fresh empty directory, and the child process runs in it too, so
     * relative names like f.bin point to the same files for both.
     */
    @TempDir
    Path dir;

    static class Resultado {
        int saida;
        String texto;
    }

    /**
     * Uses the running JVM's own java binary and class path, so the child loads the same compiled
     * classes; resposta plus a newline is the child's whole standard input.
     */
    Resultado executar(String resposta, String... args) throws IOException, InterruptedException {
        List<String> comando = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "RenlaRel.Main"));
        comando.addAll(Arrays.asList(args));
        // With stderr merged into stdout, texto holds both streams, and one read cannot block on
        // an unread error pipe.
        Process p = new ProcessBuilder(comando).directory(dir.toFile()).redirectErrorStream(true).start();
        p.getOutputStream().write((resposta + "\n").getBytes(StandardCharsets.UTF_8));
        // Closing stdin gives the child end-of-input, so any further read returns instead of
        // waiting forever.
        p.getOutputStream().close();
        Resultado r = new Resultado();
        // Output is read to the end before waitFor, so a full pipe buffer cannot stall the child.
        r.texto = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        r.saida = p.waitFor();
        return r;
    }

    /**
     * Bytes count up from primeiro and wrap at 256; for example, primeiro 0x10 with tam 16 gives
     * 0x10 to 0x1F, so any offset shift shows up in a comparison.
     */
    byte[] criar(String nome, int tam, int primeiro) throws IOException {
        byte[] dados = new byte[tam];
        for (int i = 0; i < tam; i++) {
            dados[i] = (byte) (primeiro + i);
        }
        Files.write(dir.resolve(nome), dados);
        return dados;
    }

    @Test
    void semArgumentosMostraSintaxe() throws Exception {
        Resultado r = executar("");
        assertEquals(1, r.saida);
        assertTrue(r.texto.contains("SINTAXE:"), r.texto);
        assertTrue(r.texto.contains("Java -jar HexTraImp.jar [E] [0xEND_INICIO] [0xN_BYTES] [FICH_ORIG.EXT]"), r.texto);
    }

    @Test
    void exportarGuardaOIntervalo() throws Exception {
        byte[] orig = criar("f.bin", 16, 0x10);
        // Start 0x4 plus 0x6 bytes ends at 0xa, which gives the output name f.bin_0x4-0xa.raw
        // holding original bytes 4 to 9.
        Resultado r = executar("n", "E", "0x4", "0x6", "f.bin");
        assertTrue(r.texto.contains("Exportado com Sucesso!"), r.texto);
        assertFalse(r.texto.contains("ATENSAO"), r.texto);
        assertArrayEquals(Arrays.copyOfRange(orig, 4, 10), Files.readAllBytes(dir.resolve("f.bin_0x4-0xa.raw")));
        assertArrayEquals(orig, Files.readAllBytes(dir.resolve("f.bin")));
    }

    @Test
    void exportarAlemDoFimPreencheComZeros() throws Exception {
        byte[] orig = criar("f.bin", 16, 0x10);
        // 0xc + 0x8 = 0x14 runs 4 bytes past the 16-byte file, so the warning reports 0x4 extra
        // bytes and the last four output bytes are zero.
        Resultado r = executar("n", "E", "0xc", "0x8", "f.bin");
        assertTrue(r.texto.contains("ATENSAO") && r.texto.contains("0x4Bytes adicionais"), r.texto);
        byte[] esperado = Arrays.copyOf(Arrays.copyOfRange(orig, 12, 16), 8);
        assertArrayEquals(esperado, Files.readAllBytes(dir.resolve("f.bin_0xc-0x14.raw")));
    }

    @Test
    void importarSubstituiOsBytesNoOriginal() throws Exception {
        byte[] orig = criar("orig.bin", 16, 0x10);
        byte[] dados = criar("data.bin", 5, 0xA0);
        // Five bytes written at 0x4 cover offsets 4 to 8, so the reported end address is 0x9.
        Resultado r = executar("s", "I", "0x4", "orig.bin", "data.bin");
        assertTrue(r.texto.contains("Importado com Sucesso!"), r.texto);
        assertTrue(r.texto.contains("DETALHES:") && r.texto.contains("endFIM_hex.............: 0x9"), r.texto);
        byte[] esperado = orig.clone();
        System.arraycopy(dados, 0, esperado, 4, dados.length);
        assertArrayEquals(esperado, Files.readAllBytes(dir.resolve("orig.bin")));
        try (var ficheiros = Files.list(dir)) {
            assertTrue(ficheiros.noneMatch(f -> f.toString().endsWith(".TMP")));
        }

        // original on another filesystem than the working directory, where the .TMP file is made
        Path outro = Path.of("/dev/shm");
        // Runs the rest only when /dev/shm exists and is a different file store; otherwise JUnit
        // marks the test aborted rather than failed.
        assumeTrue(Files.isDirectory(outro) && !Files.getFileStore(outro).equals(Files.getFileStore(dir)));
        Path longe = Files.createTempDirectory(outro, "hextraimp").resolve("orig.bin");
        Files.write(longe, orig);
        executar("n", "I", "0x4", longe.toString(), "data.bin");
        assertArrayEquals(esperado, Files.readAllBytes(longe));
        Files.delete(longe);
        Files.delete(longe.getParent());
    }

    @Test
    void argumentosErradosMostramOErroESaem() throws Exception {
        byte[] orig = criar("f.bin", 16, 0x10);
        byte[] dados = criar("d.bin", 8, 0xA0);
        // Each row holds the expected message followed by the arguments: 4 lacks the 0x prefix,
        // 0xZZ is not hex, 0xc plus 8 data bytes exceeds the 16-byte original, and the last row
        // has too few arguments.
        String[][] casos = {
            {"Nao foi escolhida uma Opcao !", "X", "0x0", "0x4", "f.bin"},
            {"Endereco de Inicio ERRADO !", "E", "4", "0x4", "f.bin"},
            {"MODO e - Quantidade de bytes ERRADA !", "E", "0x0", "0x0", "f.bin"},
            {"MODO e - Ficheiro Original CORRUPTO ou INEXISTENTE !", "E", "0x0", "0x4", "nada.bin"},
            {"MODO i - Endereco a Inserir dados ou Quantidade de Dados ERRADO !", "I", "0xc", "f.bin", "d.bin"},
            {"ERRO Java:", "E", "0xZZ", "0x4", "f.bin"},
            {"ERRO de SINTAXE !", "E", "0x0", "f.bin"},
        };
        for (String[] caso : casos) {
            Resultado r = executar("s", Arrays.copyOfRange(caso, 1, caso.length));
            assertEquals(1, r.saida, caso[0]);
            assertTrue(r.texto.contains(caso[0]), r.texto);
            try (var ficheiros = Files.list(dir)) {
                // Exactly two entries means no output or temporary file was left behind.
                assertEquals(2, ficheiros.count(), caso[0]);
            }
            assertArrayEquals(orig, Files.readAllBytes(dir.resolve("f.bin")), caso[0]);
            assertArrayEquals(dados, Files.readAllBytes(dir.resolve("d.bin")), caso[0]);
        }
    }
}
